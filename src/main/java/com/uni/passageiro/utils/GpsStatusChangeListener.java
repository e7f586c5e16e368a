package com.uni.passageiro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GpsStatusChangeListener extends BroadcastReceiver{

    /**
     * This is static, so every receiver instance shares one timestamp, and setListener resets it.
     */
    private static long countValue = System.currentTimeMillis();


    public void setListener(GpsChangeListener temp){
        gpsChangeListener = temp;
        countValue = System.currentTimeMillis();
        Log.d("ABBA","value of countValue inside setListener =>"+countValue);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.Log("ABBA", "providers changed : " + intent.getAction());
        Log.d("ABBA","value of countValue "+countValue);

        // Only provider-change broadcasts reach the listener; other actions and a null action are
        // ignored.
        if (((intent.getAction() != null) && (intent.getAction().equals("android.location.PROVIDERS_CHANGED")))) {

            // With no listener set, the event is only logged and dropped.
            if( gpsChangeListener!=null)
                gpsChangeListener.onStatusChanged();
            else
                Log.d("ABBA","null gps change listener");
        }

    }

    GpsChangeListener gpsChangeListener;

    public interface GpsChangeListener {
        public void onStatusChanged( );
    }
}
