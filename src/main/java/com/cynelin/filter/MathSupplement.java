package com.cynelin.filter;

import org.apache.commons.math3.complex.Complex;

/**
 * Complex arithmetic that Complex itself lacks.
 */
public class MathSupplement {

  /**
   * Returns c + v * c1.
   */
  public static Complex addmul(Complex c, double v, Complex c1) {
    return new Complex(c.getReal() + v * c1.getReal(), c.getImaginary() + v * c1.getImaginary());
  }
}
