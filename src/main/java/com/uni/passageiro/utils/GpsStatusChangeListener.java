/*
 * Broadcast receiver that forwards location-provider change broadcasts to one registered callback.
 * A caller registers the callback through setListener, and each PROVIDERS_CHANGED broadcast then
 * calls onStatusChanged on it. Other actions are ignored, and with no callback set the event is
 * only logged.
 */
package com.uni.passageiro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public class GpsStatusChangeListener extends BroadcastReceiver{

    private static long listenerSetTime = System.currentTimeMillis();


    /**
     * Replaces any earlier callback, so only the most recent listener is notified.
     */
    public void setListener(GpsChangeListener listener){
        gpsChangeListener = listener;
        listenerSetTime = System.currentTimeMillis();
        Log.d("ABBA","value of listenerSetTime inside setListener =>"+listenerSetTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.Log("ABBA", "providers changed : " + intent.getAction());
        Log.d("ABBA","value of listenerSetTime "+listenerSetTime);

        // The null check comes first so a broadcast without an action cannot throw.
        if (((intent.getAction() != null) && (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)))) {

            if( gpsChangeListener!=null)
                gpsChangeListener.onStatusChanged();
            else
                Log.d("ABBA","null gps change listener");
        }

    }

    GpsChangeListener gpsChangeListener;

    /**
     * Implemented by the code that must react when GPS or network location is turned on or off.
     */
    public interface GpsChangeListener {
        public void onStatusChanged( );
    }
}
