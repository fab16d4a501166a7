/*
 * Hosts the Capacitor web app. It registers the notification settings plugin and creates the
 * default notification channel. It holds the splash screen until the WebView finishes loading or
 * ten seconds pass. The back button steps back through web history before sending the task to the
 * background.
 */
package com.priravan.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final long SPLASH_MAX_DURATION_MS = 10_000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash screen library requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);

        // Registered before super.onCreate so that the bridge created there includes the plugin.
        registerPlugin(AppNotificationSettingsPlugin.class);
        super.onCreate(savedInstanceState);

        ensurePushNotificationChannel();

        long appStartedAt = SystemClock.elapsedRealtime();
        // Checked repeatedly while the splash is shown: it stays up while there is no WebView or
        // its progress is below 100. Once 10_000 ms have elapsed it returns false whatever the
        // load state, so a stalled page cannot hold the splash forever.
        splashScreen.setKeepOnScreenCondition(() -> {
            long elapsed = SystemClock.elapsedRealtime() - appStartedAt;
            if (elapsed >= SPLASH_MAX_DURATION_MS) {
                return false;
            }

            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            return webView == null || webView.getProgress() < 100;
        });

        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                    boolean canGoBackInWeb = webView != null && webView.canGoBack();

                    if (canGoBackInWeb) {
                        webView.goBack();
                        return;
                    }

                    // With no web history left, the task moves to the background instead of the
                    // activity finishing.
                    moveTaskToBack(true);
                }
            }
        );
    }

    private void ensurePushNotificationChannel() {
        // Notification channels exist only from Android 8 (API 26); earlier versions post
        // notifications without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(getString(R.string.default_notification_channel_description));
        channel.enableVibration(true);
        channel.enableLights(false);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
}
