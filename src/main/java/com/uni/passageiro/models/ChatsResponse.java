/*
 * A chat-list reply as Gson fills it: a status flag, the messages and an error text.
 */
package com.uni.passageiro.models;

import java.util.ArrayList;

public class ChatsResponse {
    public boolean status;
    public ArrayList<Chat> data;
    public String error;
}
