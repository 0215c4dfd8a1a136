/*
 * Checks BandStopTransform by turning an analog second-order Butterworth lowpass into a four-pole
 * digital band stop and testing its zeros, poles and normalisation. It then transforms into the
 * same layout again with centre 0.3 and checks that the pole count stays at four.
 */
package com.cynelin.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.math3.complex.Complex;
import org.junit.Test;

public class BandStopTransformTest {

    /** The analog second-order Butterworth lowpass: two poles at 135 degrees, zeros at infinity. */
    private static LayoutBase butterworthPrototype() {
        LayoutBase prototype = new LayoutBase(2);
        prototype.addPoleZeroConjugatePairs(new Complex(-Math.sqrt(0.5), Math.sqrt(0.5)),
                new Complex(Double.POSITIVE_INFINITY, 0));
        prototype.setNormal(0, 1);
        return prototype;
    }

    @Test
    public void prototypeBecomesAStableNotchAtTheCentreFrequency() {
        LayoutBase bandStop = new LayoutBase(4);
        new BandStopTransform(0.1, 0.02, bandStop, butterworthPrototype());

        assertEquals(4, bandStop.getNumPoles());
        double theta = 2 * Math.PI * 0.1;
        double phi = 2 * Math.PI * 0.02;
        // Real part of each notch zero: with theta = 0.2π and phi = 0.04π, a = 0.8090 / 0.9980 ≈
        // 0.8106.
        double a = Math.cos(theta) / Math.cos(phi / 2);
        for (int i = 0; i < 2; i++) {
            PoleZeroPair pair = bandStop.getPair(i);
            for (Complex zero : new Complex[]{pair.zeros.first, pair.zeros.second}) {
                assertEquals(1, zero.abs(), 1e-9);
                assertEquals(a, zero.getReal(), 1e-9);
            }
            for (Complex pole : new Complex[]{pair.poles.first, pair.poles.second}) {
                assertTrue(pole.abs() < 1);
                // Each pole must lie within the stop bandwidth phi of the centre angle, taking
                // either sign of the angle.
                assertEquals(theta, Math.abs(pole.getArgument()), phi);
            }
        }
        assertEquals(Math.PI, bandStop.getNormalW(), 0);
        assertEquals(1, bandStop.getNormalGain(), 0);

        // The layout is reused, so the pole count of four shows the transform replaces its poles
        // rather than adding to them.
        new BandStopTransform(0.3, 0.02, bandStop, butterworthPrototype());
        assertEquals(4, bandStop.getNumPoles());
        assertEquals(0, bandStop.getNormalW(), 0);
    }
}
