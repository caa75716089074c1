package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.Fragment;

/**
 * A fragment of the window host that may take the Back press before the host does.
 */
public class MDFragment extends Fragment {

    /**
     * @return true when this fragment consumed the Back press; a plain window does not
     */
    public boolean onBackPressedSupport() {
        return false;
    }
}
