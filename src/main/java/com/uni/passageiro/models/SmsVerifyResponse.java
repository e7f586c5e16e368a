/*
 * A reply holding a status flag and an error text, filled by field name.
 */
package com.uni.passageiro.models;

public class SmsVerifyResponse {
    public boolean status;
    public String error;
}
