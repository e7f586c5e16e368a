// Stand-in for Firebase's RemoteMessage (not served by a reachable registry): a push's data
// payload, built by whoever delivers the push.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Gives back the map as passed, even null; Firebase's getData() never gives null.
     */
    public Map<String, String> getData() {
        return data;
    }
}
