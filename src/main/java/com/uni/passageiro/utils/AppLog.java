/*
 * Thin wrapper over the Android log that writes info messages and exception details only while the
 * compile-time isDebug flag is true.
 */
package com.uni.passageiro.utils;

import android.util.Log;

public class AppLog
{
    public static final boolean isDebug = true;

    public static final void Log(final String strTag, final String strMessage)
    {
        if (isDebug) Log.i(strTag, "" + strMessage);
    }

    public static final void handleException(String strTag, final Exception err)
    {
        if (isDebug)
        {
            if (err != null) 
            {
            	// The message goes to the debug level and the full stack trace to standard error;
            	// a null exception logs nothing.
            	Log.d(strTag, "" + err.getMessage());
            	err.printStackTrace();
            }
        }
    }
}
