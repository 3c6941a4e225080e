/*
 * Flat record of a target's position and ballistic values that round-trips through JSON with Gson,
 * whose field names become the JSON keys.
 */
package com.ab.vectronix.model;

import com.google.gson.Gson;

public class Target {
    public double latitude, lang;
    public String pro;
    public double tl, el, az, vel;
    public double adj, wd1, ws, wd2, ws2;
    public double vcor, hcor, wd, hum, temp, press, drpin, tof;
    public double ts, maxr;
    public double sd, reme;

    public String ToJson() {
        return new Gson().toJson(this);
    }

    public static Target FromJSON(String json) {
        return new Gson().fromJson(json, Target.class);
    }

    /**
     * Maps 1 to "A", 2 to "B" and so on by offsetting from character code 64; 0 gives "@".
     */
    public static String ToAlpha(int LetterNumber) {
        return String.valueOf((char) (LetterNumber + 64));
    }
}
