/*
 * One driver's id and coordinates, read by Gson from each entry of the "drivers" array.
 */
package com.uni.passageiro.models;

public class DriverLocation {
    public int id;
    public double latitude;
    public double longitude;
}
