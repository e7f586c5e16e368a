/*
 * Called by HttpRequester on the main thread with the reply body, or null, and the caller's code.
 */
package com.uni.passageiro.parse;

public interface AsyncTaskCompleteListener {
    void onTaskCompleted(String response, int serviceCode);
}
