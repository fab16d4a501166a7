/*
 * Tests launch MainActivity under Robolectric and check its startup, splash timing, back handling
 * and the AppNotificationSettings plugin. Two shadows stand in for the WebView and the
 * service-worker controller. Bridge calls go through call(): it posts a JSON message to the
 * androidBridge interface, idles the loopers so both the plugin thread and the main thread run,
 * and returns the last script the WebView evaluated as the reply. HostWebView keeps its progress
 * and scripts in static fields shared by every WebView and every test. For that reason launch()
 * resets them before each test, and call() clears the scripts before each message.
 */
package com.priravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import java.time.Duration;
import java.util.Collections;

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
import org.robolectric.shadows.ShadowSystemClock;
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
        /**
         * Returned by getProgress(). Tests set it to stand for how far the page has loaded, and
         * launch() sets it back to 0.
         */
        static int progress;
        /**
         * Holds every script in the order it was evaluated. Because evaluateJavascript is
         * replaced, no script runs and no callback is ever invoked.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is dropped, so replies can only be read from this list.
            scripts.add(script);
        }
    }

    /** Robolectric has no service-worker controller; a device does. */
    @Implements(ServiceWorkerController.class)
    public static class HostServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new do-nothing controller is returned on each call. It ignores any client it is
            // given and reports null settings.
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
        // Set before setup() so the package is already in place while the activity is being
        // created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Both statics outlive each test and each activity. The splash test calls launch() a
        // second time, so resetting them here also starts the second activity at progress 0 with
        // an empty script list.
        HostWebView.progress = 0;
        HostWebView.scripts.clear();

        // The package's launcher intent is used, so the activity starts the same way it would from
        // the home screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.priravan.app");
        // setup() takes the activity through create, start, resume and visible before the test
        // body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    // The callbackId is always methodName plus "-1", which lets the resume test count replies by
    // id. The options string is inserted as raw JSON, so it must be a valid JSON object literal.
    // The method returns null when nothing was evaluated.
    private String call(String methodName, String options) {
        HostWebView.scripts.clear();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + methodName + "-1\",\"pluginId\":\"AppNotificationSettings\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // The bridge runs plugin calls on its own thread and posts the reply to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The reply can be posted to the main looper after the loop above has already idled it, so
        // the main looper is idled once more to run that reply.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last script counts; any earlier scripts from the same message are ignored.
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

    @Test
    public void splashStaysUntilThePageIsLoadedOrTenSecondsPass() {
        View content = activity.findViewById(android.R.id.content);
        HostWebView.progress = 99;
        // dispatchOnPreDraw() returns true when a listener cancels the draw. At progress 99 the
        // splash keeps the frame back; at 100 it lets the frame through.
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        HostWebView.progress = 100;
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());

        // A fresh launch resets progress to 0 and restarts the timing from the new activity's
        // start.
        launch();
        content = activity.findViewById(android.R.id.content);
        // The launch itself moves the clock by a few milliseconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(9_900));
        assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void backGoesBackInTheWebViewThenMovesTheTaskToTheBackground() {
        shadowOf(webView).setCanGoBack(true);
        // When the WebView can go back, it goes back once and the task stays in front.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView).setCanGoBack(false);
        // When it cannot go back, the goBack count stays at 1, and the task moves to the back
        // instead of the activity finishing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showForegroundNotificationPostsOnTheChannel() {
        // Title and body are padded with spaces; the assertions below expect the trimmed text.
        String reply = call("showForegroundNotification", "{\"title\":\"  Hola \",\"body\":\" Tienes un aviso nuevo. \"}");
        assertTrue(reply, reply.contains("\"success\":true"));

        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(activity.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Hola", shadowOf(notification).getContentTitle());
        assertEquals("Tienes un aviso nuevo.", shadowOf(notification).getContentText());
        assertEquals("Tienes un aviso nuevo.", shadowOf(notification).getBigText());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL means tapping the notification dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The content intent must reopen MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void showForegroundNotificationRejectsInvalidText() {
        // The strings are 121 and 1001 characters long, and the test expects both lengths to be
        // rejected.
        String longTitle = String.join("", Collections.nCopies(121, "a"));
        String longBody = String.join("", Collections.nCopies(1001, "a"));
        // The cases are a missing title, a blank title, a missing body, angle brackets in the
        // title or the body, and an overlong title or body. Each one must fail with the same
        // message.
        String[] invalid = {
            "{\"body\":\"Texto\"}",
            "{\"title\":\"   \",\"body\":\"Texto\"}",
            "{\"title\":\"Hola\"}",
            "{\"title\":\"<b>Hola</b>\",\"body\":\"Texto\"}",
            "{\"title\":\"Hola\",\"body\":\"a > b\"}",
            "{\"title\":\"" + longTitle + "\",\"body\":\"Texto\"}",
            "{\"title\":\"Hola\",\"body\":\"" + longBody + "\"}",
        };
        for (String options : invalid) {
            String reply = call("showForegroundNotification", options);
            assertTrue(options, reply.contains("\"success\":false") && reply.contains("La notificación no es válida."));
        }
        // None of the invalid calls may post a notification.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void openStartsTheAppNotificationSettings() {
        String reply = call("open", "{}");
        assertTrue(reply, reply.contains("\"success\":true"));
        // The open call must start the app-notification settings screen for this package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.priravan.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openRejectsWhenNoActivityHandlesTheSettings() {
        // With checkActivities on, startActivity fails when nothing resolves the intent. Since no
        // activity is registered for the settings action, open rejects.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String reply = call("open", "{}");
        assertTrue(reply, reply.contains("No se pudieron abrir los ajustes de notificaciones."));
    }

    @Test
    public void resumeReachesTheWebListenerOnEveryResume() {
        // The listener is registered once; every resume event reuses its callbackId addListener-1.
        call("addListener", "{\"eventName\":\"resume\"}");
        for (int resumes = 1; resumes <= 2; resumes++) {
            // Scripts are not cleared between loop rounds, so the count grows by exactly one per
            // resume, giving 1 and then 2.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            long replies = HostWebView.scripts.stream().filter(s -> s.contains("\"callbackId\":\"addListener-1\"")).count();
            assertEquals(resumes, replies);
        }
    }
}
