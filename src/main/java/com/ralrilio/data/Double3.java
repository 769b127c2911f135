/*
 * A plain triple of doubles with a shared all-zero constant.
 */
package com.ralrilio.data;

public record Double3(double x, double y, double z) {
    public static final Double3 ZERO = new Double3(0.0, 0.0, 0.0);
}
