package com.cynelin.filter;

import org.apache.commons.math3.complex.Complex;

/**
 * Maps the poles and zeros of a lowpass prototype onto a digital bandstop layout, which is written
 * into dest.
 */
public class BandStopTransform {

  /**
   * BandStop filter constructor.
   * <p>
   * This class implements the bandstop filter transformation.
   * @param frequency
   *          Center frequency specified as a fraction of the sampling frequency
   *          (0 - 0.5)
   * @param width
   *          Width of the band specified as a fraction of the sampling
   *          frequency (0 - 0.5)
   * @param dest
   *          Destination filter which will be modified
   * @param source
   *          Source filter
   */
  public BandStopTransform(double frequency, double width, LayoutBase dest,
      LayoutBase source) {
    dest.reset();

    // Band edges in radians. Frequency 0.25 with width 0.1 gives wc2 = 0.4π and wc = 0.6π.
    double theta = Math.PI * 2 * frequency;
    double phi = Math.PI * 2 * width;
    wc2 = theta - phi / 2;
    wc = wc2 + phi;

    // The edges are clamped just inside (0, π) so the cos and tan below stay finite.
    if (wc2 < 1.0e-8)
      wc2 = 1.0e-8;
    if (wc > 3.141592643589793)
      wc = 3.141592643589793;

    a = Math.cos((wc + wc2) * 0.5) / Math.cos((wc - wc2) * 0.5);
    b = Math.tan((wc - wc2) * 0.5);
    a2 = a * a;
    b2 = b * b;

    int numPoles = source.getNumPoles();
    int pairs = numPoles / 2;

    // Each prototype pair becomes two conjugate pairs, so the order doubles.
    for (int i = 0; i < pairs; i++) {
      PoleZeroPair p = source.getPair(i);
      ComplexPair cp = transform(p.poles.first);
      ComplexPair cz = transform(p.zeros.first);
      dest.addPoleZeroConjugatePairs(cp.first, cz.first);
      dest.addPoleZeroConjugatePairs(cp.second, cz.second);
    }

    // For an odd order, the leftover real pole and zero at index pairs are added as one pair.
    if ((numPoles & 1) == 1) {
      dest.add(transform(source.getPair(pairs).poles.first),
          transform(source.getPair(pairs).zeros.first));
    }

    // Gain is normalised where the filter passes, away from the notch. That is at Nyquist (π) for
    // a low centre and at DC otherwise.
    if (frequency < 0.25) {
      dest.setNormal(Math.PI, source.getNormalGain());
    } else {
      dest.setNormal(0., source.getNormalGain());
    }

  }

  /**
   * Maps a pole or zero of the prototype lowpass onto the two corresponding
   * bandstop positions.
   * @param s pole or zero of the prototype
   * @return the transformed pair
   */
  private ComplexPair transform(Complex s) {
    Complex r;

    // z = ( 1 + s ) / ( 1 - s );
    if (s.isInfinite()) {
      r = new Complex(-1., 0.);
    } else {
      r = (new Complex(1., 0.)).add(s).divide((new Complex(1., 0.)).subtract(s));
    }

    // square root of the quadratic discriminant in r
    Complex root = MathSupplement.addmul(new Complex(0.), 4 * (b2 + a2 - 1), r)
        .add(8 * (b2 - a2 + 1)).multiply(r).add(4 * (a2 + b2 - 1)).sqrt();

    Complex num1 = MathSupplement.addmul(root.multiply(-0.5).add(a), -a, r);
    Complex num2 = MathSupplement.addmul(root.multiply(0.5).add(a), -a, r);
    Complex den = MathSupplement.addmul(new Complex(b + 1), b - 1, r);

    return new ComplexPair(num2.divide(den), num1.divide(den));

  }

  // -------------------------------------------------------------------------
  // Private members
  // -------------------------------------------------------------------------
  private double wc; // upper band edge. radians.
  private double wc2; // lower band edge. radians.
  private double a, b, a2, b2; // temporary coefficients

}
