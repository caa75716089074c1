/*
 * Base activity that hosts a stack of web windows inside the container view a subclass names, with
 * MDFragmentManager doing the window switching. On create it restores fragment visibility after
 * recreation, builds the manager, registers with the engine manager and reads any "mdlife" deep
 * link; later intents arrive through onNewIntent. Scheme data is stored, then sent to every web
 * view as appParam, and a pending registered callback fires for the one web view it targets. Back
 * presses are handled in layers: the photo browser overlay, then the top window's own handler,
 * then the window stack, then root web history, then a double-press exit.
 */
package com.pelronor.hybird.md.engine.window;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelronor.CallbackRegistry;
import com.pelronor.WebViewRecycler;
import com.pelronor.WebScriptInjector;
import com.pelronor.MDEngineManager;
import com.pelronor.ToastUtils;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MDActivity extends FragmentActivity {
    /**
     * Built in onCreate, so the window methods below return nothing useful before that.
     */
    private MDFragmentManager mdFragmentManager;
    /**
     * Time of the last root-level back press that showed the exit toast; starting at 0 makes the
     * first such press always show the toast.
     */
    private long exitTime = 0;
    /**
     * Set only by the double-press exit, so that onDestroy ends the whole process.
     */
    private boolean exit = false;
    /**
     * Created on first registration and emptied after each result delivery, so a module has to
     * register again before every request it wants answered.
     */
    private HashSet<MDModule> onResultModuleLists;
    private String schemeData = null;

    /**
     * Id of the view that window fragments are placed in; read once, in onCreate.
     */
    protected abstract int setContainerViewId();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSaveInstancState(savedInstanceState);
        mdFragmentManager = new MDFragmentManager(this, setContainerViewId());
        MDEngineManager.getInstance().register(this);
        // Handles the launching intent; intents delivered later go through onNewIntent instead.
        setSchemeData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setSchemeData(intent);
    }

    private void setSchemeData(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null && "mdlife".equals(uri.getScheme())) {
                String schemeData = uri.getSchemeSpecificPart();
                if (schemeData.startsWith("//")) {
                    schemeData = schemeData.substring("//".length());
                }
                setSchemeData(schemeData);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App-wide foreground flag, set on resume and cleared on pause.
        MDModlueUtil.setAppForeground(true);


    }

    @Override
    protected void onPause() {
        super.onPause();
        MDModlueUtil.setAppForeground(false);


    }

    /**
     * After recreation the support fragment manager already holds the old fragments. The loop
     * walks them from last to first, shows the first non-null one it meets and hides every other
     * one, so only one window ends up visible. Null entries are skipped.
     */
    protected void handleSaveInstancState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // 系统回收时保存的Factivity的Fragment信息处理
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null && fragments.size() > 0) {
                boolean isfirst = false;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for (int i = fragments.size() - 1; i >= 0; i--) {
                    if (fragments.get(i) != null) {
                        if (!isfirst) {
                            ft.show(fragments.get(i));
                            isfirst = true;
                        } else {
                            ft.hide(fragments.get(i));
                        }
                    }
                }
                ft.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open photo browser overlay takes the back press first; the static reference is
        // cleared so the next press goes on to the steps below.
        if (MDModlueUtil.PHOTOBROWSER_VIEW != null) {
            MDWindow topWindow = getTopWindow();
            MDEngineManager.getInstance().findWebview(topWindow).getWindow()
                    .removeViewFromCurWindow(MDModlueUtil.PHOTOBROWSER_VIEW);
            MDModlueUtil.PHOTOBROWSER_VIEW = null;
            return;
        }
        MDFragment topFragment = getTopWindow();
        // The top window may consume the press itself.
        if (topFragment != null && topFragment.onBackPressedSupport()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // More than one back-stack entry means a window can be popped; otherwise only the root
        // window is left.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            mdFragmentManager.back();
        } else {
            MDWindow mdFragment = mdFragmentManager.findWindowFragment("root");
            WebView webView = mdFragment.getMainWebview();
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                //只剩下根Window.finish
                if (System.currentTimeMillis() - exitTime > 2000) {
                    ToastUtils.show("再按一次返回退出程序");
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                    exit = true;
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is sent to the top window as a "keymenu" event and is still passed on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            String topWindow = getMdFragmentManager().getTopWindowName();
            getMdFragmentManager().dispatchEvent("keymenu", topWindow);
        }
        return super.onKeyDown(keyCode, event);
    }

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every registered module gets every result whatever its request code, so each module has
        // to filter by request code itself.
        if (onResultModuleLists != null) {
            for (Iterator<MDModule> iter = onResultModuleLists.iterator(); iter.hasNext(); ) {
                MDModule element = iter.next();
                element.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MDWindow findWindow(String windowName) {
        return mdFragmentManager.findWindowFragment(windowName);
    }

    public void pop() {
        mdFragmentManager.back();
    }

    public MDWindow getTopWindow() {
        return mdFragmentManager.getTopWindowFragment();
    }

    public void startWindow(WindowParam windowParam) {
        mdFragmentManager.dispathcTranscation(windowParam, 0, 0);
    }


    @Override
    protected void onDestroy() {
        // Clears the recycler, destroys the root window's web views, then completes the normal
        // teardown; only after a double-press exit is the process ended.
        WebViewRecycler.clear();
        destroyRootWindow();
        super.onDestroy();
        if (exit) {
            System.exit(0);
        }
    }

    /**
     * Destroys the root window's main web view, then each frame's web view, then each web view in
     * every frame group. Other windows' web views are not touched here.
     */
    private void destroyRootWindow() {
        MDWindow mdWindow = findWindow("root");
        WebViewRecycler.destroy(mdWindow.getMainWebview());
        HashMap<String, MDBrowser> framesMap = mdWindow.getFrames();
        if (framesMap != null) {
            Iterator<Map.Entry<String, MDBrowser>> iterator = framesMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, MDBrowser> entry = iterator.next();
                WebViewRecycler.destroy(entry.getValue().getMdWebview());
            }
        }
        HashMap<String, HashMap<String, MDBrowser>> frameGroups = mdWindow.getFrameGroups();
        if (frameGroups != null) {
            Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> groupIterator = frameGroups.entrySet().iterator();
            while (groupIterator.hasNext()) {
                Map.Entry<String, HashMap<String, MDBrowser>> entry = groupIterator.next();
                HashMap<String, MDBrowser> groupItemObj = entry.getValue();
                Iterator<Map.Entry<String, MDBrowser>> itemIterator = groupItemObj.entrySet().iterator();
                while (itemIterator.hasNext()) {
                    Map.Entry<String, MDBrowser> itemEntry = itemIterator.next();
                    WebViewRecycler.destroy(itemEntry.getValue().getMdWebview());
                }
            }
        }
    }

    /**
     * Being a set, registering the same module twice still delivers each result to it once.
     */
    public void registerAcitvityForResult(MDModule module) {
        if (onResultModuleLists == null) {
            onResultModuleLists = new HashSet<>();
        }
        onResultModuleLists.add(module);
    }

    /**
     * 获取schemeData，为空时返回空字符串
     */
    public String getSchemeData() {
        if (TextUtils.isEmpty(schemeData)) {
            return "";
        }
        return schemeData;
    }

    /**
     * 通知所有Window中的H5，并执行实时注册的回调
     */
    public void setSchemeData(String schemeData) {
        // Stored first, so getSchemeData already returns the new value while the web views are
        // being notified.
        this.schemeData = schemeData;
        // The manager calls dispatch once for each web view, passing this scheme data as the
        // object.
        getMdFragmentManager().dispatchAllWebView(schemeData, new MDFragmentManager.IDispatchWebView() {
            @Override
            public void dispatch(final Object object, MDWebview mdWebview) {
                sendAppParam((String) object, mdWebview);


            }

            public void sendAppParam(String appParam, MDWebview mdWebview) {

                // Every web view gets the value, whether or not it has a callback.
                WebScriptInjector.injectValue(mdWebview, "appParam", appParam);
                //获取新窗口注册的回调
                String callbackId = CallbackRegistry.getCallbackId();
                //取出回调关联的webview名称
                String targetName = CallbackRegistry.getTargetName();
                //如果回调名不为空，并且与当前webview匹配，进行回调
                if (!TextUtils.isEmpty(callbackId) && TextUtils.equals(targetName, mdWebview.getName())) {
                    CallbackInfo info = new CallbackInfo();
                    info.callbackId = callbackId;
                    Map<String, String> map = new HashMap<>();
                    map.put("appParam", appParam);
                    info.data = MDGsonUtil.getInstance().toJson(map);
                    mdWebview.excuteCallback(info);
                }
            }


        });
    }
}
