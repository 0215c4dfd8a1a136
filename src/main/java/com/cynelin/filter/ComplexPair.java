package com.cynelin.filter;

import org.apache.commons.math3.complex.Complex;

/**
 * Two complex numbers, such as a pole and its conjugate.
 */
public class ComplexPair {
  public final Complex first;
  public final Complex second;

  public ComplexPair(Complex first, Complex second) {
    this.first = first;
    this.second = second;
  }
}
