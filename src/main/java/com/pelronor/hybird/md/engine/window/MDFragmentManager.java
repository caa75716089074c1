package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelronor.WebViewRecycler;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps the windows as named fragments in the host's container, stacked on the back stack; the
 * root window "root" loads the config's start page.
 */
public class MDFragmentManager {
    private final MDActivity activity;
    private final int containerId;

    public interface IDispatchWebView {
        void dispatch(Object object, MDWebview mdWebview);
    }

    public MDFragmentManager(MDActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        // A host restored by the system already holds its windows.
        if (findWindowFragment("root") == null) {
            WindowParam root = new WindowParam();
            root.name = "root";
            root.url = MDConfigLoad.getStartPage();
            dispathcTranscation(root, 0, 0);
        }
    }

    private FragmentManager fragmentManager() {
        return activity.getSupportFragmentManager();
    }

    /**
     * Opens the window on top of the current one.
     */
    public void dispathcTranscation(WindowParam windowParam, int enterAnim, int exitAnim) {
        FragmentTransaction ft = fragmentManager().beginTransaction();
        ft.setCustomAnimations(enterAnim, exitAnim);
        MDWindow top = getTopWindowFragment();
        if (top != null) {
            ft.hide(top);
        }
        ft.add(containerId, MDWindow.newInstance(windowParam), windowParam.name);
        ft.addToBackStack(windowParam.name);
        ft.commit();
        fragmentManager().executePendingTransactions();
    }

    /**
     * Closes the top window and gives its web view back.
     */
    public void back() {
        MDWindow top = getTopWindowFragment();
        fragmentManager().popBackStackImmediate();
        if (top != null) {
            WebViewRecycler.recycle(top.getMainWebview());
        }
    }

    public MDWindow findWindowFragment(String windowName) {
        if (windowName == null) {
            return null;
        }
        return (MDWindow) fragmentManager().findFragmentByTag(windowName);
    }

    public String getTopWindowName() {
        int count = fragmentManager().getBackStackEntryCount();
        return count == 0 ? null : fragmentManager().getBackStackEntryAt(count - 1).getName();
    }

    public MDWindow getTopWindowFragment() {
        return findWindowFragment(getTopWindowName());
    }

    /**
     * Fires the event on the document of the window's page.
     */
    public void dispatchEvent(String event, String windowName) {
        MDWindow window = findWindowFragment(windowName);
        if (window != null) {
            window.getMainWebview().evaluateJavascript(
                    "document.dispatchEvent(new Event(" + JSONObject.quote(event) + "));", null);
        }
    }

    /**
     * Hands the object to every web view of every window: main views, frames and frame groups.
     */
    public void dispatchAllWebView(Object object, IDispatchWebView dispatcher) {
        for (Fragment fragment : fragmentManager().getFragments()) {
            if (fragment instanceof MDWindow) {
                MDWindow window = (MDWindow) fragment;
                dispatcher.dispatch(object, window.getMainWebview());
                for (MDBrowser frame : window.getFrames().values()) {
                    dispatcher.dispatch(object, frame.getMdWebview());
                }
                for (HashMap<String, MDBrowser> group : window.getFrameGroups().values()) {
                    for (MDBrowser frame : group.values()) {
                        dispatcher.dispatch(object, frame.getMdWebview());
                    }
                }
            }
        }
    }
}
