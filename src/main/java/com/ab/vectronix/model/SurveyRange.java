/*
 * Holds one survey measurement: a range with its azimuth and inclination, all set together by the
 * constructor.
 */
package com.ab.vectronix.model;

public class SurveyRange {
    public double range;
    public double azimuth;
    public double inclination;

    public SurveyRange(double range, double azimuth, double inclination) {
        this.range = range;
        this.azimuth = azimuth;
        this.inclination = inclination;
    }
}
