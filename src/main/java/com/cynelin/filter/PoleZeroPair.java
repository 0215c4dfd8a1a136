package com.cynelin.filter;

import org.apache.commons.math3.complex.Complex;

/**
 * Two poles and their two zeros, one second-order section of a filter.
 */
public class PoleZeroPair {
  public final ComplexPair poles;
  public final ComplexPair zeros;

  public PoleZeroPair(Complex p1, Complex z1, Complex p2, Complex z2) {
    poles = new ComplexPair(p1, p2);
    zeros = new ComplexPair(z1, z2);
  }
}
