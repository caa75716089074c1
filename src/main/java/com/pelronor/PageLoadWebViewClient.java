/*
 * Drives page loads in an MDWebview: at start it shows a progress dialog or thin bar and hides the
 * view, and at finish it reveals the view, injects scripts, broadcasts completion, logs load time,
 * removes the progress UI and hooks a fullscreen button. The urlOverridden flag ties the callbacks
 * together: each intercepted URL sets it, and each page start reads it and then resets it. Both
 * page callbacks cast the view to MDWebview.
 */
package com.pelronor;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.pelronor.hybird.md.engine.entity.MDProgress;
import com.pelronor.hybird.md.engine.util.DensityUtil;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

public class PageLoadWebViewClient extends WebViewClient {
    private ProgressDialog progressDialog;
    /**
     * Null when no bar is attached; it is created once per load and cleared at finish.
     */
    private ProgressBar progressBar;
    /**
     * While true, a page start keeps the view visible and a finish skips script injection and the
     * broadcast.
     */
    private boolean urlOverridden;
    private long pageStartTime = 0;

    public static class FullscreenScripts {

        public static String getFullscreenScript(String url) {
            String buttonId = getFullscreenButtonId(url);
            // Only the first element of that class gets the listener; unmatched URLs get a bare
            // "javascript:" URL that carries no script.
            return buttonId != null ? "javascript:document.getElementsByClassName('" + buttonId + "')[0].addEventListener('click',function(){local_obj.playing();return false;});" : "javascript:";
        }

        /**
         * Plain substring tests run in a fixed order, so the first matching key wins; null means
         * no known player.
         */
        public static String getFullscreenButtonId(String url) {
            if (url.contains("letv")) {
                return "hv_ico_screen";
            } else if (url.contains("youku")) {
                return "x-zoomin";
            } else if (url.contains("bilibili")) {
                return "icon-widescreen";
            } else if (url.contains("qq")) {
                return "tvp_fullscreen_button";
            }
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Payment-scheme links open an external app through ACTION_VIEW instead of loading here.
        if (url.startsWith("weixin://wap/pay?")) {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app takes the payment link, so the page stays as it is.
            }
        } else if (!url.startsWith("tel:")){
            // tel: links are dropped; any other URL reloads in this WebView.
            view.loadUrl(url);
        }
        // Set even for dropped and external links, so the next page start keeps the view visible.
        urlOverridden = true;
        return true;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        showProgress((MDWebview) webView);
        if (!urlOverridden) {
            // Fresh loads stay hidden until onPageFinished shows them.
            webView.setVisibility(View.INVISIBLE);
        }
        pageStartTime = System.currentTimeMillis();
        // An override that arrives between this start and the finish still makes onPageFinished
        // skip injection.
        urlOverridden = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MDWebview mdWebview = (MDWebview) view;
        // The page is shown and its progress ends in every case.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        if (!urlOverridden) { // url 被拦截时不注入页面脚本
            injectMdModules(mdWebview);
            WebScriptInjector.inject(mdWebview, ScriptSource.EXTRA_SCRIPT);
            WebScriptInjector.inject(mdWebview, ScriptSource.FINAL_SCRIPT);

            sendLoadingFinishedBroadcast(view.getContext());
            // Elapsed milliseconds since the last start; e.g. a start at 1000 and a finish at 1450
            // logs 450.
            PerfLog.log("load url cust time " + view.getUrl() + ":" + (System.currentTimeMillis() - pageStartTime));
        }
        dismissDialog();
        removeProgressBar(view);

        // Runs on every finish, intercepted loads included.
        view.loadUrl(FullscreenScripts.getFullscreenScript(url));
    }

    private void sendLoadingFinishedBroadcast(Context context) {
        // This is a local broadcast, so only receivers in this app process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.pelronor.html.loadingfinish"));
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        // Any reported error swaps in the bundled error page, which then loads through these same
        // callbacks.
        view.loadUrl("file:///android_asset/error/error.html");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load.
        handler.cancel();
    }

    /**
     * The base script goes first, then module scripts in list order; view.onPageFinished() runs
     * only when the module list is non-null.
     */
    private void injectMdModules(MDWebview view) {
        WebScriptInjector.inject(view, ScriptSource.BASE_SCRIPT);
        ArrayList<String> scripts = MDConfigLoad.getMdModles();
        if (scripts != null) {
            for (String scriptName : scripts) {
                WebScriptInjector.inject(view, scriptName);
            }
            view.onPageFinished();
        }
    }

    /**
     * "circle" opens a dialog and "progressbar" adds a bar, while other types or null info show
     * nothing; a null type throws.
     */
    private void showProgress(MDWebview view) {
        MDProgress progressInfo = view.getMdProgress();
        if (progressInfo != null) {
            String type = progressInfo.type;
            if (type.equals("circle")) {
                // A dialog still showing from an earlier start is reused, so quick reloads don't
                // stack dialogs.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialogFactory.create(view.getContext());
                    if (!MDTextUtil.isEmpty(progressInfo.text)) {
                        progressDialog.setMessage(progressInfo.text);
                    }
                    progressDialog.show();
                }
            } else if (type.equals("progressbar")) {
                addProgressBar(view, progressInfo);
            }
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void addProgressBar(WebView view, MDProgress progressInfo) {
        if (progressBar == null) {
            DebugLog.log("addProgressBar");
            progressBar = new ProgressBar(view.getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);

            // Clipping a solid color from the left makes the filled width track progress out of
            // 100; e.g. 40 fills the left 40%. Color.parseColor throws on a malformed color.
            ClipDrawable mClipDrawable = new ClipDrawable(new ColorDrawable(
                    Color.parseColor(progressInfo.color)), Gravity.LEFT,
                    ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(mClipDrawable);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setMax(100);
            if (view != null) {
                // The bar is full width and 5 dp tall, placed at the WebView's top-left corner.
                AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(view.getContext(), 5.0F), 0, 0);
                view.addView(progressBar, lp);
            }
        }
    }

    /**
     * Ignored while no bar is attached, such as after the page has finished.
     */
    public void setProgress(int newProgress) {
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
        }

    }

    private void removeProgressBar(WebView view) {
        if (progressBar != null) {
            view.removeView(progressBar);
        }
        // Clearing the field lets the next load build a new bar.
        progressBar = null;
    }

    protected boolean verifyCertificate(SslCertificate sslCert) {
        boolean verified = false;

        Bundle bundle = SslCertificate.saveState(sslCert);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                PublicKey key = cert.getPublicKey();
                String serverPublickey = key.toString();
            } catch (Exception e) {
                verified = false;
            }

        }
        return verified;
    }
}
