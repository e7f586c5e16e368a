package com.uni.passageiro;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class CommonUtilities {
    public static final String DISPLAY_MESSAGE_ACTION = "com.uni.passageiro.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Sends the message to the screens in front (MainDrawerActivity shows it as the ride status).
     */
    public static void displayMessage(Context context, String message) {
        // A local broadcast stays in this process and reaches only receivers registered with
        // LocalBroadcastManager for this action.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
