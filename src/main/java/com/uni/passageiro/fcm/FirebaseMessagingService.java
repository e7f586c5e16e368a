/*
 * Handles FCM data messages when a user id is stored, and turns them into local broadcasts and
 * system notifications. onMessageReceived checks for a user id and passes the data map to
 * performOperation. That method reads the "message" and "team" keys, parses team as JSON and picks
 * a path: chat, driver cancellation or a plain status message. generateNotificationNew posts the
 * notification. The isChat field is set on the chat path and cleared at the end of each
 * performOperation call.
 */
package com.uni.passageiro.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.uni.passageiro.CommonUtilities;
import com.uni.passageiro.MainDrawerActivity;
import com.uni.passageiro.R;
import com.uni.passageiro.utils.PreferenceHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private String TAG = FirebaseMessagingService.class.getSimpleName();
    private PreferenceHelper preferenceHelper;
    private boolean isChat;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Messages that arrive while no user id is stored are only logged and dropped.
        if (!TextUtils.isEmpty(getPreferenceHelper().getUserId())) {
            performOperation(remoteMessage.getData());
        } else {
            Log.d(TAG, "User id is null");
        }
    }

    private void performOperation(Map<String, String> notificationData) {
        if (notificationData == null) {
            return;
        }
        String message = null, team = null;
        if (notificationData.containsKey("message")) {
            message = notificationData.get("message");
        } else {
            Log.d(TAG, "Notification does not contain message key");
        }

        if (notificationData.containsKey("team")) {
            team = notificationData.get("team");
        } else {
            Log.d(TAG, "Notification does not contain team key");
        }
        Log.d(TAG, "Notification Message Received " + notificationData.toString());

        // "team" carries a JSON object with the walker / chat details
        String walkerId = "";
        // isCancel chooses between showing the message in the app and adding cancellation extras
        // to the walker_status broadcast.
        boolean isCancel = false;

        if (!TextUtils.isEmpty(team)) {

            try {
                JSONObject object = new JSONObject(team);
                // The chat path runs only when the top-level message equals "chat", ignoring case,
                // and team holds a nested "message" object. That object is broadcast on
                // "intent_chat", and its inner text is used for a notification.
                if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("chat")) {
                    if (object.has("message")) {
                        isChat = true;
                        JSONObject jMsg = object.getJSONObject("message");
                        Intent intent = new Intent("intent_chat");
                        intent.putExtra("intent_message_chat", jMsg.toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        if (jMsg.has("message"))
                            generateNotificationNew(jMsg.getString("message"));
                    }
                }

                // Order matters here: walker_cancel swaps in the cancellation string, but a
                // "message" key read after it replaces that text. For example, team
                // {"walker_cancel":1,"message":"x"} leaves isCancel true and message "x".
                if (object.has("walker_cancel")) {
                    isCancel = true;
                    message = getString(R.string.info_driver_cancelled);
                }
                if (object.has("walker_id")) {
                    walkerId = object.getString("walker_id");
                }
                if (object.has("message")) {
                    message = object.getString("message");
                }

            } catch (JSONException jsonException) {
                // If parsing stops partway, values already set are kept. If team is not valid JSON
                // at all, walkerId stays empty, isCancel stays false and message keeps its
                // top-level value.
                jsonException.printStackTrace();
            }
        }

        Intent intent = new Intent("walker_status");
        // The raw team string is forwarded unparsed and is null when the key was missing.
        intent.putExtra("walker_status_extra", team);

        Log.d(TAG, "Walker cancelled id : " + walkerId);
        // A cancellation skips the in-app display and instead carries the isWalkerCanceled flag
        // and walkerId for receivers.
        if (!isCancel) {
            CommonUtilities.displayMessage(getApplicationContext(), message);
        } else {
            intent.putExtra("isWalkerCanceled", true);
            intent.putExtra("walkerId", walkerId);
        }

        // The chat path has already broadcast and notified, so the walker_status broadcast and
        // this notification are skipped for chat.
        if (!isChat) {
            generateNotificationNew(message);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(intent);
        }
        // Reset so the next message starts outside the chat path, since the field outlives each
        // call.
        isChat = false;
    }

    /**
     * Builds a big-text notification titled with the app name, with sound, vibration and lights.
     * Tapping it opens MainDrawerActivity with the fromNotification extra.
     */
    private void generateNotificationNew(String message) {
        int icon = R.drawable.ic_launcher;
        // When Notification is pressed it will open MainDrawerActivity
        Intent intent = new Intent(getApplicationContext(), MainDrawerActivity.class);
        intent.putExtra("fromNotification", "notification");
        Notification.Builder notification;

            notification = new Notification.Builder(FirebaseMessagingService.this);
            notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notification.setStyle(new Notification.BigTextStyle(notification)
                    .bigText(message)
                    .setBigContentTitle(getApplicationContext().getString(R.string.app_name)));


        notification.setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(icon);
        notification.setAutoCancel(true);
        // Set pending intent
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(pendingIntent);
        // Every notification is posted with id 0, so each new one replaces the one shown before
        // it.
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Build Notification with Notification Manager
        notificationManager.notify(0, notification.build());
    }

    /**
     * Creates the helper on first use with the service as context and returns the same instance
     * afterwards.
     */
    private PreferenceHelper getPreferenceHelper() {
        if (preferenceHelper == null) {
            preferenceHelper = new PreferenceHelper(this);
        }
        return preferenceHelper;
    }

}
