package com.cynelin.filter;

import org.apache.commons.math3.complex.Complex;

/**
 * The poles and zeros of a filter, kept as pairs, with the frequency where its gain is normalised.
 */
public class LayoutBase {
  private final PoleZeroPair[] pairs;
  private int numPoles;
  private double normalW;
  private double normalGain;

  public LayoutBase(int maxPoles) {
    pairs = new PoleZeroPair[(maxPoles + 1) / 2];
  }

  public void reset() {
    numPoles = 0;
  }

  public int getNumPoles() {
    return numPoles;
  }

  public PoleZeroPair getPair(int index) {
    return pairs[index];
  }

  /**
   * Adds two poles and their two zeros as one pair.
   */
  public void add(ComplexPair poles, ComplexPair zeros) {
    pairs[numPoles / 2] = new PoleZeroPair(poles.first, zeros.first, poles.second, zeros.second);
    numPoles += 2;
  }

  /**
   * Adds a pole and a zero together with their complex conjugates.
   */
  public void addPoleZeroConjugatePairs(Complex pole, Complex zero) {
    add(new ComplexPair(pole, pole.conjugate()), new ComplexPair(zero, zero.conjugate()));
  }

  public double getNormalW() {
    return normalW;
  }

  public double getNormalGain() {
    return normalGain;
  }

  public void setNormal(double w, double g) {
    normalW = w;
    normalGain = g;
  }
}
