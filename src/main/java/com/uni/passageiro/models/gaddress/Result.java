/*
 * One address result, exposing only its formatted_address text.
 */
package com.uni.passageiro.models.gaddress;

public class Result {
    private String formatted_address;

    public String getFormattedAddress() {
        return formatted_address;
    }
}
