/*
 * Tests the main screen together with the push service, the chat dialog and the token service
 * against the inherited mock server. setUp signs in user "12" before building a resumed activity,
 * so its receiver is registered. push() feeds a data map to the messaging service and idles the
 * main looper, because local broadcasts are delivered through it. The tests check the status text,
 * the stored request id, notifications, chat loading and sending, the cancel flag, ignored pushes
 * while signed out, and token refresh.
 */
package com.uni.passageiro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.uni.passageiro.fcm.FCMInstanceIdService;
import com.uni.passageiro.fcm.FirebaseMessagingService;
import com.uni.passageiro.fragments.chats.ChatsDialogFragment;
import com.uni.passageiro.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest extends ServerTestBase {
    private PreferenceHelper preferences;
    private MainDrawerActivity activity;

    @Before
    public void setUp() throws Exception {
        preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        // Stored before the activity exists, because pushes are ignored while no user id is
        // stored.
        preferences.putUserId("12");
        activity = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
    }

    /** Delivers a push the way the host does, to the service Robolectric creates. */
    private void push(String message, String team) {
        HashMap<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("team", team);
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Without idling, the broadcast sent by the service would not yet have reached the
        // activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    private List<Notification> notifications() {
        // All notifications posted so far. get(0) is the first one.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private RecyclerView openChat() throws InterruptedException {
        // The click creates the dialog with the current driver id. Idling lets show() commit so
        // the tag lookup finds it.
        activity.findViewById(R.id.btnChat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatsDialogFragment chat = (ChatsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("chats");
        RecyclerView list = chat.getDialog().findViewById(R.id.chatsRV);
        // The chat loads in the background, so this waits for exactly one request and at least one
        // message.
        waitFor(() -> server.getRequestCount() == 1 && list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void statusPushShowsOnTheMainScreenAndNotifies() {
        // walker_id is a JSON string and request_id a number, and both are read as ints, so
        // request id 5 is stored.
        push("O motorista está a caminho", "{\"walker_id\":\"7\",\"request_id\":5}");

        assertEquals("O motorista está a caminho", status());
        assertEquals(5, preferences.getRequestId());
        Notification notification = notifications().get(0);
        assertEquals("O motorista está a caminho", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainDrawerActivity.
        assertEquals(MainDrawerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void chatLoadsTheRequestsMessagesAndSendsToTheDriver() throws Exception {
        // Pushed first so the driver id 7 and the request id 5 exist before the chat is opened.
        push("Motorista a caminho", "{\"walker_id\":\"7\",\"request_id\":5}");
        server.enqueue(new MockResponse().setBody("{\"status\":true,\"data\":["
                + "{\"sender\":7,\"receiver\":12,\"message\":\"Cheguei\",\"message_time\":\"2026-12-12 10:00:00\"},"
                + "{\"sender\":12,\"receiver\":7,\"message\":\"Já desço\",\"message_time\":\"2026-12-12 10:01:00\"}]}"));
        RecyclerView list = openChat();

        // The load request's JSON body carries the stored request id 5.
        assertEquals(5, new JSONObject(server.takeRequest().getBody().readUtf8()).getInt("request_id"));
        assertEquals(2, list.getAdapter().getItemCount());
        // The driver's message, sender 7, gets type 1. The user's own message, sender 12, gets
        // type 0.
        assertEquals(1, list.getAdapter().getItemViewType(0));
        assertEquals(0, list.getAdapter().getItemViewType(1));

        View send = list.getRootView().findViewById(R.id.sendBtn);
        // With an empty text field, send makes no request and the count stays 1.
        send.performClick();
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        EditText message = list.getRootView().findViewById(R.id.messageET);
        message.setText("Estou na porta");
        send.performClick();
        // Appending right after the click leaves " de casa" in the field while only "Estou na
        // porta" was sent. So send takes and clears the text at click time, not when the reply
        // comes.
        message.append(" de casa");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("Estou na porta", sent.getString("message"));
        // driver_id comes from the walker_id of the earlier status push.
        assertEquals(7, sent.getInt("driver_id"));
        assertEquals(" de casa", message.getText().toString());
        // Binds the new third message, at position 2, into a type-0 holder to check that the own
        // text shows in senderMsgTV.
        RecyclerView.ViewHolder shown = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(shown, 2);
        assertEquals("Estou na porta", ((TextView) shown.itemView.findViewById(R.id.senderMsgTV)).getText().toString());

        // Close removes the dialog fragment from the manager.
        list.getRootView().findViewById(R.id.closeTV).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("chats"));
    }

    @Test
    public void pushedChatIsAppendedToTheOpenChat() throws Exception {
        // Loads a single message so the pushed chat makes a count of exactly 2.
        server.enqueue(new MockResponse().setBody("{\"status\":true,\"data\":[{\"sender\":7,\"message\":\"Oi\"}]}"));
        RecyclerView list = openChat();

        // A chat push carries a "message" object in team. It is appended to the open chat and
        // notified with its text.
        push("chat", "{\"message\":{\"sender\":7,\"receiver\":12,\"message\":\"Estou chegando\"}}");

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Estou chegando", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelPushFlagsTheStatusBroadcastInsteadOfTheStatusText() {
        // A one-slot array lets the anonymous receiver hand back the intent it got.
        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("walker_status"));

        // A cancel push sends "walker_status" with isWalkerCanceled true and walkerId as the
        // string "7". The status text stays at status_none, and the notification shows
        // info_driver_cancelled.
        push("cancel", "{\"walker_cancel\":true,\"walker_id\":\"7\"}");

        assertTrue(received[0].getBooleanExtra("isWalkerCanceled", false));
        assertEquals("7", received[0].getStringExtra("walkerId"));
        assertEquals(activity.getString(R.string.status_none), status());
        assertEquals(activity.getString(R.string.info_driver_cancelled),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWhileSignedOutIsIgnored() {
        // Removes the stored id. The push then changes no text and posts no notification.
        preferences.putUserId(null);

        push("O motorista está a caminho", "{\"walker_id\":\"7\"}");

        assertEquals(activity.getString(R.string.status_none), status());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void tokenRefreshStoresTheTokenAndSendsItOnlyWhenSignedIn() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The reply is queued before the service runs, since onTokenRefresh posts at once.
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        Robolectric.setupService(FCMInstanceIdService.class).onTokenRefresh();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Prefixing a dummy URL parses the form body as a query, so queryParameter decodes each
        // field.
        HttpUrl sent = HttpUrl.get("http://x/?" + request.getBody().readUtf8());
        assertEquals("/user/updatedevicetoken", request.getPath());
        assertEquals(token, sent.queryParameter("deviceToken"));
        assertEquals("12", sent.queryParameter("userId"));
        assertEquals(token, preferences.getDeviceToken());

        // Signed out with the token cleared, a refresh still stores the token, but no request
        // reaches the server within 500 ms.
        preferences.putUserId(null);
        preferences.putDeviceToken(null);
        Robolectric.setupService(FCMInstanceIdService.class).onTokenRefresh();
        assertEquals(token, preferences.getDeviceToken());
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}
