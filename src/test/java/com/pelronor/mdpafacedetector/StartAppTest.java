/*
 * Launches MainActivity with the launcher intent and checks that the root window is on top and
 * loads the bundled start page. Robolectric has no web engine, so the test finishes the page load
 * itself by calling the web view client's start and finish callbacks. It then gathers the log
 * lines written under DebugLog's tag as the list of injected scripts, draws the decor view into a
 * PNG, and prints these results before asserting them.
 */
package com.pelronor.mdpafacedetector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebViewClient;

import com.pelronor.DebugLog;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the home screen does and prints what its root window shows; Robolectric has
 * no web engine, so the load of the start page is finished through the client as a browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherOpensRootWindowWithStartPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        MDWebview root = activity.findWindow("root").getMainWebview();
        String page = shadowOf(root).getLastLoadedUrl();
        WebViewClient client = shadowOf(root).getWebViewClient();
        // onPageStarted comes before onPageFinished, the order a browser uses; the injections
        // logged below follow from these two calls.
        client.onPageStarted(root, page, null);
        client.onPageFinished(root, page);

        List<String> injected = new ArrayList<>();
        // Each message under DebugLog.TAG records one script injection, in the order it happened.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DebugLog.TAG)) {
            injected.add(item.msg);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(shot));
        // The relative path resolves against the test run's working directory.
        try (FileOutputStream out = new FileOutputStream("target/start-root.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("top window: " + activity.getMdFragmentManager().getTopWindowName());
        System.out.println("page loaded: " + page);
        System.out.println("scripts injected: " + injected);
        System.out.println("screenshot: target/start-root.png");

        assertEquals("root", activity.getMdFragmentManager().getTopWindowName());
        assertEquals("file:///android_asset/md/index.html", page);
        assertEquals(View.VISIBLE, root.getVisibility());
        // Four scripts are injected into root in a fixed order: base, facedetect, extra, final.
        assertEquals("[inject md/base.js into root, inject md/facedetect.js into root, "
                + "inject md/extra.js into root, inject md/final.js into root]", injected.toString());
    }
}
