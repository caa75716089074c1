/*
 * Requests runtime permissions by adding a view-less RequestFragment to the activity, asking only
 * for the permissions not yet granted. The listener is answered once: granted when every
 * permission is held, otherwise denied with the refused subset. The fragment removes itself when
 * the answer arrives.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for permissions through a fragment without a view, so that the host activity needs no code
 * of its own for the answer.
 */
public class PermissionUtils {
    private static final int REQUEST_CODE = 0x51;

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    /**
     * Answers at once when all are granted; otherwise asks for the missing ones and answers when
     * the user has chosen.
     */
    public static void requestPermissions(FragmentActivity activity, String[] permissions,
                                          OnPermissionListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, which includes an empty permissions array, the listener is
        // answered synchronously and no fragment is added.
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        // commitNow attaches the fragment synchronously, so that it can request permissions on the
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        private OnPermissionListener listener;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself first; commitAllowingStateLoss lets this run even after
            // the activity has saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ArrayList<String> denied = new ArrayList<>();
            // permissions and grantResults are parallel arrays. With empty arrays, as when the
            // request is interrupted, denied stays empty and the listener hears granted.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied.toArray(new String[0]));
            }
        }
    }
}
