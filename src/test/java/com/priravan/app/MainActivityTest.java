package com.priravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does and plays the web layer: bridge messages posted to the
 * androidBridge interface, replies read from the JavaScript that the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.HostWebView.class, MainActivityTest.HostServiceWorkerController.class})
public class MainActivityTest {

    /** The device's WebView: reports its load progress and keeps every script that it evaluates. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        static int progress;
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** Robolectric has no service-worker controller; a device does. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        HostWebView.progress = 0;
        HostWebView.scripts.clear();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.priravan.app");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    private String call(String methodName, String options) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + methodName + "-1\",\"pluginId\":\"AppNotificationSettings\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + ",\"type\":\"message\"}");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        return HostWebView.scripts.isEmpty() ? null : HostWebView.scripts.get(HostWebView.scripts.size() - 1);
    }

    @Test
    public void launchBuildsTheBridgeLoadsTheStartPageAndCreatesTheChannel() {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("AppNotificationSettings"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertEquals(activity.getString(R.string.default_notification_channel_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.default_notification_channel_description), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertTrue(channel.shouldVibrate());
        assertFalse(channel.shouldShowLights());
    }
}
