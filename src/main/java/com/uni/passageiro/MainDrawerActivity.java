/*
 * Shows the ride status and opens the driver chat, both fed by local broadcasts. The receiver
 * listens only between onResume and onPause and handles three actions: DISPLAY_MESSAGE_ACTION sets
 * the status text, "walker_status" reads a JSON extra to store the request id and keep the driver
 * id, and any other action hands a Gson-parsed Chat to the chat dialog. The chat button creates
 * the dialog with the driver id seen most recently, so the order matters: a status carrying
 * "walker_id" must arrive before the chat is opened.
 */
package com.uni.passageiro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.uni.passageiro.fragments.chats.ChatsDialogFragment;
import com.uni.passageiro.models.Chat;
import com.uni.passageiro.utils.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: shows the ride status pushed to the app and opens the chat with the driver.
 */
public class MainDrawerActivity extends AppCompatActivity {
    private TextView txtStatus;
    private PreferenceHelper preferenceHelper;
    private ChatsDialogFragment chatsDialog;
    /**
     * Starts at 0 and changes only when a "walker_status" JSON holds "walker_id". It lives only in
     * this field, so a recreated activity starts again at 0.
     */
    private int driverId;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(intent.getAction())) {
                txtStatus.setText(intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            } else if ("walker_status".equals(intent.getAction())) {
                String team = intent.getStringExtra("walker_status_extra");
                // With no extra, neither the request id nor the driver id changes.
                if (team == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(team);
                    // Both keys are optional and read in turn. A value getInt cannot read throws,
                    // which skips any later key. A numeric string still reads, so "walker_id":"7"
                    // gives 7.
                    if (object.has("request_id")) {
                        preferenceHelper.putRequestId(object.getInt("request_id"));
                    }
                    if (object.has("walker_id")) {
                        driverId = object.getInt("walker_id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (chatsDialog != null) {
                chatsDialog.setChat(new Gson().fromJson(intent.getStringExtra("intent_message_chat"), Chat.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        preferenceHelper = new PreferenceHelper(this);
        txtStatus = findViewById(R.id.txtStatus);
        findViewById(R.id.btnChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press makes a new dialog and points the receiver's chat delivery at it.
                chatsDialog = new ChatsDialogFragment();
                chatsDialog.setDriverId(driverId);
                chatsDialog.show(getSupportFragmentManager(), "chats");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION);
        filter.addAction("walker_status");
        filter.addAction("intent_chat");
        // Broadcasts sent while the screen is paused are missed, not queued.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
