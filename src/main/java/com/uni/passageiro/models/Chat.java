/*
 * One chat message as Gson fills it, with field names matching the JSON keys.
 */
package com.uni.passageiro.models;

public class Chat {
    public int sender;
    public int receiver;
    public String message;
    public String message_time;

    public Chat() {
    }
}
