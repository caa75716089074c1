/*
 * Runs the launcher activity under Robolectric and drives its web windows by hand. Helpers open a
 * named window from a WindowParam, take the PageLoadWebViewClient from the web view's shadow and
 * collect the injection lines logged under DebugLog.TAG. Each test builds a fresh activity and
 * calls the client's callbacks directly rather than loading pages. It then checks what can be
 * seen: dialogs, view visibility, loaded URLs, evaluated JavaScript, toasts, broadcasts and
 * activity results. Where a result travels through the main looper, the test idles the looper
 * before asserting.
 */
package com.pelronor;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.ProgressBar;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.mdpafacedetector.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shell's jobs through MDActivity and PageLoadWebViewClient, as the launcher joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so the root window can
     * be looked up as soon as this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens a window on the bundled index page and returns its main web view; progress and
     * callbackId may be null for a plain window.
     */
    private static MDWebview open(MainActivity activity, String name, MDProgress progress, String callbackId) {
        WindowParam param = new WindowParam();
        param.name = name;
        param.url = "file:///android_asset/md/index.html";
        param.progress = progress;
        param.callbackId = callbackId;
        activity.startWindow(param);
        return activity.findWindow(name).getMainWebview();
    }

    private static MDProgress progress(String type, String text, String color) {
        MDProgress progress = new MDProgress();
        progress.type = type;
        progress.text = text;
        progress.color = color;
        return progress;
    }

    /**
     * The cast expects the window to install a PageLoadWebViewClient; any other client makes this
     * throw ClassCastException.
     */
    private static PageLoadWebViewClient client(MDWebview webview) {
        return (PageLoadWebViewClient) shadowOf(webview).getWebViewClient();
    }

    /**
     * Keeps only the log messages starting with "inject", in log order, so the list reads as the
     * sequence of injected scripts.
     */
    private static List<String> injected() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLog.TAG)) {
            if (item.msg.startsWith("inject")) {
                scripts.add(item.msg);
            }
        }
        return scripts;
    }

    @Test
    public void circleProgressShowsUntilPageFinishesThenScriptsAndBroadcast() {
        MainActivity activity = start();
        // A circle progress with text and no color.
        MDWebview webview = open(activity, "circle", progress("circle", "加载中", null), null);
        final List<String> broadcasts = new ArrayList<>();
        // Registered before the page starts, so no loading-finished broadcast is missed; it
        // records each action it receives.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.pelronor.html.loadingfinish"));

        // Starting a load is expected to show a ProgressDialog with the window's text and to hide
        // the web view until the page finishes.
        client(webview).onPageStarted(webview, "file:///android_asset/md/index.html", null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加载中", shadowOf(dialog).getMessage().toString());
        assertEquals(View.INVISIBLE, webview.getVisibility());

        // Finishing shows the web view, closes the dialog and injects four scripts in a fixed
        // order, each tagged with the window's name.
        client(webview).onPageFinished(webview, "file:///android_asset/md/index.html");
        assertEquals(View.VISIBLE, webview.getVisibility());
        assertFalse(dialog.isShowing());
        assertEquals("[inject md/base.js into circle, inject md/facedetect.js into circle, "
                + "inject md/extra.js into circle, inject md/final.js into circle]", injected().toString());
        // The local broadcast is delivered through the main looper, so it can only be counted
        // after idling; exactly one is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());

        // A page that leaves for a phone link before it finishes is still shown.
        client(webview).onPageStarted(webview, "file:///android_asset/md/index.html", null);
        // The second start shows a new dialog, so the reference is fetched again before its
        // closing is checked.
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        client(webview).shouldOverrideUrlLoading(webview, "tel:10086");
        client(webview).onPageFinished(webview, "file:///android_asset/md/index.html");
        assertEquals(View.VISIBLE, webview.getVisibility());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressBarFollowsPageProgressAndGoesOnFinish() {
        MainActivity activity = start();
        // The progressbar style takes a color string and no text.
        MDWebview webview = open(activity, "bar", progress("progressbar", null, "#FF8800"), null);
        client(webview).onPageStarted(webview, "file:///android_asset/md/index.html", null);
        // The bar is expected as the web view's last child, added when the page starts.
        ProgressBar bar = (ProgressBar) webview.getChildAt(webview.getChildCount() - 1);
        // Progress reaches the bar through the chrome client, not the view client; 40 must land on
        // the bar as 40.
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 40);
        assertEquals(40, bar.getProgress());

        client(webview).onPageFinished(webview, "file:///android_asset/md/index.html");
        // When the page finishes the bar is taken out of the web view, not just hidden.
        assertNull(bar.getParent());
    }

    @Test
    public void linksPaymentOpensAppTelIsDroppedOtherLoadsInPlace() {
        MainActivity activity = start();
        // The root window exists from launch, so no window needs to be opened here.
        MDWebview webview = activity.findWindow("root").getMainWebview();
        ShadowWebView shadow = shadowOf(webview);
        Application app = activity.getApplication();

        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "weixin://wap/pay?prepayid=1"));
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://wap/pay?prepayid=1"), pay.getData());
        // Without the payment app the link does nothing.
        shadowOf(app).checkActivities(true);
        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "weixin://wap/pay?prepayid=2"));

        // A tel: link returns true and loads nothing, so the last loaded URL stays the same.
        String before = shadow.getLastLoadedUrl();
        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "tel:10086"));
        assertEquals(before, shadow.getLastLoadedUrl());

        // Any other URL is loaded into the same web view by the client, which returns true.
        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "https://example.com/next"));
        assertEquals("https://example.com/next", shadow.getLastLoadedUrl());
        // A page started by an intercepted link stays shown.
        client(webview).onPageStarted(webview, "https://example.com/next", null);
        assertEquals(View.VISIBLE, webview.getVisibility());
    }

    @Test
    public void errorsShowErrorPageCancelSslAndVideoPagesGetFullscreenScript() {
        MainActivity activity = start();
        MDWebview webview = activity.findWindow("root").getMainWebview();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; any such error should load the bundled error
        // page.
        client(webview).onReceivedError(webview, -2, "no host", "https://example.com");
        assertEquals("file:///android_asset/error/error.html", shadowOf(webview).getLastLoadedUrl());

        final boolean[] cancelled = {false};
        // This handler only records cancel, and the SslError is passed as null, so the client must
        // cancel without reading the error.
        client(webview).onReceivedSslError(webview, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        // Finishing a page on a known video host makes the client load a javascript: URL; the
        // check looks for the element name that host's script targets.
        client(webview).onPageFinished(webview, "https://v.youku.com/show");
        assertTrue(shadowOf(webview).getLastLoadedUrl().contains("'x-zoomin'"));
        client(webview).onPageFinished(webview, "https://v.qq.com/x");
        assertTrue(shadowOf(webview).getLastLoadedUrl().contains("'tvp_fullscreen_button'"));
        // Any other host gets the bare javascript: prefix, an empty script.
        assertEquals("javascript:", PageLoadWebViewClient.FullscreenScripts.getFullscreenScript("https://example.com"));
    }

    @Test
    public void backClosesPhotoBrowserThenPopsWindowThenRootHistoryThenExitsOnSecondPress() {
        MainActivity activity = start();
        // Opening a second window puts it above root.
        MDWebview second = open(activity, "second", null, null);
        assertEquals("second", activity.getMdFragmentManager().getTopWindowName());

        // A plain view is placed beside the web view and registered as the open photo browser in
        // the static MDModlueUtil.PHOTOBROWSER_VIEW.
        View photo = new View(activity);
        ((ViewGroup) second.getParent()).addView(photo);
        MDModlueUtil.PHOTOBROWSER_VIEW = photo;
        // The first back removes the photo view and clears the static, and leaves the window stack
        // as it was.
        activity.onBackPressed();
        assertNull(photo.getParent());
        assertNull(MDModlueUtil.PHOTOBROWSER_VIEW);
        assertEquals("second", activity.getMdFragmentManager().getTopWindowName());

        // The next back pops the top window, and findWindow no longer finds it by name.
        activity.onBackPressed();
        assertEquals("root", activity.getMdFragmentManager().getTopWindowName());
        assertNull(activity.findWindow("second"));
        // The closed window's web view is given back and serves the next window.
        assertSame(second, open(activity, "third", null, null));
        // Pops the third window, so the presses that follow reach root.
        activity.onBackPressed();

        MDWebview root = activity.findWindow("root").getMainWebview();
        // With history on root, back goes back once in the web view instead of leaving the app.
        shadowOf(root).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(root).getGoBackInvocations());

        shadowOf(root).setCanGoBack(false);
        // Without history, the first back only shows the press-again toast, and the second one
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次返回退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeySendsKeymenuToTopWindow() {
        MainActivity activity = start();
        MDWebview second = open(activity, "second", null, null);
        // The menu key makes the top window, second here, dispatch a keymenu DOM event through
        // evaluated JavaScript.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals("document.dispatchEvent(new Event(\"keymenu\"));", shadowOf(second).getLastEvaluatedJavascript());
    }

    @Test
    public void schemeDataReachesEveryWebViewAndTheRegisteredCallback() {
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://first")));
        MainActivity activity = launched.setup().get();
        MDWebview root = activity.findWindow("root").getMainWebview();
        assertEquals("first", activity.getSchemeData());
        assertEquals("window[\"appParam\"]=\"first\";", shadowOf(root).getLastEvaluatedJavascript());
        // A page that finishes later gets the value too.
        client(root).onPageFinished(root, "file:///android_asset/md/index.html");
        // Only checks that injection happened; the first test covers the exact scripts.
        assertTrue(injected().size() > 0);

        // This window registers callback id cb7, which later receives the scheme data.
        MDWebview second = open(activity, "second", null, "cb7");
        // newIntent hands the running activity a new URI; the scheme data and root's appParam are
        // expected to be updated to match.
        launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife://again")));
        assertEquals("again", activity.getSchemeData());
        assertEquals("window[\"appParam\"]=\"again\";", shadowOf(root).getLastEvaluatedJavascript());
        // The callback reaches second through the main looper, so it is checked after idling; the
        // payload is a JSON string escaped inside the md.callback call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("md.callback(\"cb7\",\"{\\\"appParam\\\":\\\"again\\\"}\",\"\");",
                shadowOf(second).getLastEvaluatedJavascript());
    }

    @Test
    public void schemeIsReadOnlyFromMdlifeUris() {
        // An opaque mdlife: URI has no host, yet its scheme-specific part, "plain", is still read
        // as the data.
        MainActivity opaque = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mdlife:plain"))).setup().get();
        assertEquals("plain", opaque.getSchemeData());
        // Any other scheme leaves the scheme data as the empty string rather than null.
        MainActivity other = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://first"))).setup().get();
        assertEquals("", other.getSchemeData());
    }

    @Test
    public void moduleThatStartedAnActivityGetsItsResult() {
        MainActivity activity = start();
        MDWebview root = activity.findWindow("root").getMainWebview();
        final int[] got = new int[2];
        // An anonymous module that records the request and result codes handed back to it.
        MDModule module = new MDModule(activity, root) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                got[0] = requestCode;
                got[1] = resultCode;
            }
        };
        Intent request = new Intent(activity, MainActivity.class);
        // The module starts the activity through its host; the shadow then returns the intent that
        // was started.
        module.startActivityForResult(request, 5);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // receiveResult feeds the result back through the activity, which has to route it to this
        // module with request code 5 and RESULT_OK intact.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertEquals(5, got[0]);
        assertEquals(Activity.RESULT_OK, got[1]);
    }
}
