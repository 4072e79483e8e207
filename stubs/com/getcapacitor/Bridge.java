// Stand-in for Capacitor's Bridge (the host that loads this plug-in): the app's activity and its WebView.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class Bridge {

    private final Activity activity;
    private final WebView webView;

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void triggerWindowJSEvent(String eventName, String data) {
        String js = "window.dispatchEvent(new CustomEvent('" + eventName + "', " + data + "))";
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js, null));
    }
}
