/*
 * Exposes two calls to the Capacitor web layer: one posts a local notification built from a
 * checked title and body, the other opens the system notification settings for this app. The
 * notification is posted on the channel whose id MainActivity registers on Android 8 and later,
 * and tapping it returns to MainActivity. The plugin also sends a resume event to JavaScript each
 * time the host activity resumes.
 */
package com.priravan.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppNotificationSettings")
public class AppNotificationSettingsPlugin extends Plugin {
    /**
     * Limits are counted in chars after trimming; a longer value is rejected, not truncated.
     */
    private static final int TITLE_MAX_LENGTH = 120;
    private static final int BODY_MAX_LENGTH = 1000;

    @PluginMethod
    public void showForegroundNotification(PluginCall call) {
        // Both fields pass through normalizeText; a missing, blank, too-long or bracket-containing
        // value comes back null and rejects the call below.
        String title = normalizeText(call.getString("title"), TITLE_MAX_LENGTH);
        String body = normalizeText(call.getString("body"), BODY_MAX_LENGTH);

        if (title == null || body == null) {
            call.reject("La notificación no es válida.");
            return;
        }

        Context context = getContext();

        if (context == null) {
            call.reject("No se pudo mostrar la notificación.");
            return;
        }

        String channelId = context.getString(R.string.default_notification_channel_id);
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and an identical intent give every notification the same PendingIntent;
        // recent Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        if (notificationManager == null) {
            call.reject("No se pudo mostrar la notificación.");
            return;
        }

        // The id is the current time in ms reduced modulo Integer.MAX_VALUE, so it fits in a
        // non-negative int and a later notification normally sits beside earlier ones; two posts
        // in the same millisecond share an id and the second replaces the first.
        notificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
        call.resolve();
    }

    /**
     * Returns the trimmed text or null. Example: "  Hi  " with max 120 gives "Hi"; "   " trims to
     * empty and gives null, as does any text containing < or >.
     */
    private String normalizeText(String value, int maxLength) {
        if (value == null) {
            return null;
        }

        String text = value.trim();

        if (text.isEmpty() || text.length() > maxLength) {
            return null;
        }

        if (text.indexOf('<') >= 0 || text.indexOf('>') >= 0) {
            return null;
        }

        return text;
    }

    @PluginMethod
    public void open(PluginCall call) {
        try {
            String packageName = getContext().getPackageName();
            Intent intent;

            // Android 8 (API 26) added a per-app notification settings screen keyed by a package
            // extra; older versions fall back to the app details page addressed by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", packageName, null));
            }

            Activity activity = getActivity();

            if (activity == null) {
                call.reject("No se pudieron abrir los ajustes de notificaciones.");
                return;
            }

            activity.startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("No se pudieron abrir los ajustes de notificaciones.");
        }
    }

    @Override
    protected void handleOnResume() {
        notifyListeners("resume", new JSObject());
    }
}
