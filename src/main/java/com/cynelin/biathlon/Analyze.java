/*
 * Static helpers search a list of sensor samples for a channel crossing a threshold or for a time
 * offset in milliseconds, and turn those searches into ShotResult windows around a shot's index.
 * They stop at the first sample that meets the bound, so the result is the nearest such sample
 * only when times grow with index. Sample times are nanoseconds, so millisecond offsets are
 * multiplied by 1,000,000. The instance method fits a polynomial over sample data and prints its
 * coefficients and those of its derivative.
 */
package com.cynelin.biathlon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.analysis.interpolation.DividedDifferenceInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;

public class Analyze {

    /**
     * Nanoseconds per second; a time divided by it gives seconds, e.g. 1,500,000,000 ns becomes
     * 1.5.
     */
    public static double DIVNANO = 1000000000.0;

    /**
     * Copies each sample's time and channel 3 into parallel lists, then fits over xs and ys; any
     * exception from the fit is printed and the method still returns results.
     */
    public List<Value> analyze(List<Value> valueList) {

        List<Double> times = new ArrayList<Double>();
        List<Double> gyrs = new ArrayList<Double>();
        List<Value> results = new ArrayList<Value>();

        /*
         * Setup data.
         */
        for (int i = 0; i < valueList.size(); i++) {
            long dataTime = valueList.get(i).getTime();
            float dataGyr = valueList.get(i).getValues()[3];

            // Time stays in nanoseconds.
            double x = dataTime;
            times.add(x);

            double y = dataGyr;
            gyrs.add(y);
        }

        Map<Double, Double> dataMap = new HashMap<Double, Double>();
        for (int i = 0; i < times.size(); i++) {
        }

        // Calculate based on data size.
        double xs[] = new double[valueList.size()];
        double ys[] = new double[valueList.size()];


        /*
         * Calculate derivative.
         */
        try {


            DividedDifferenceInterpolator dd = new DividedDifferenceInterpolator();
            // Commons Math throws here for fewer than two points or x values that are not strictly
            // increasing; getCoefficients gives the fitted polynomial's coefficients, constant
            // first.
            double coeffs[] = dd.interpolate(xs, ys).getCoefficients();
            System.out.println(Arrays.toString(coeffs));
            //Calculate derivatives
            PolynomialFunction derivative = (PolynomialFunction) new PolynomialFunction(coeffs).derivative();
            // Coefficients come lowest power first, so [1, 3, 2] for 1 + 3x + 2x² becomes [3, 4]
            // for 3 + 4x.
            coeffs = derivative.getCoefficients();
            System.out.println(Arrays.toString(coeffs));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Euclidean length of (x, y, z) from the origin, e.g. (3, 4, 0) gives 5.
     */
    public static float distance(float x, float y, float z) {

        Vector3D v = new Vector3D(x, y, z);
        Vector3D u = new Vector3D(0,0,0);

        double distance = v.distance(u);

        return (float) distance;
    }

    /**
     * Searches backwards from start for the first value at or below the threshold.
     * Returns 0 if none is found.
     */
    public static int findIndexSmallTimeBack(List<Value> valueList, int start, int vindex, float thres) {

        int index = -1;
        for (int i = start; i >= 0; i--) {
            if (valueList.get(i).getValues()[vindex] <= thres) {
                index = i;
                break;
            }
        }
        if (index < 0) { index = 0; }
        return index;
    }

    /**
     * Scans upward from start, inclusive, for the first sample whose vindex channel is at or below
     * thres; with none, the loop leaves index at valueList.size(), usable as an exclusive end.
     */
    public static int findIndexSmallTimeForward(List<Value> valueList, int start, int vindex, float thres) {

        int index = start;
        for (; index < valueList.size(); index++) {
            if (valueList.get(index).getValues()[vindex] <= thres) {
                break;
            }
        }
        if (index > valueList.size()) { index = valueList.size() - 1; }
        return index;
    }

    /**
     * Searches backwards from removeIndex, not past start, for the first value
     * that lies at least ms milliseconds earlier.
     * Returns start - 1 if none is found.
     */
    public static int findTimeBack(List<Value> valueList, int removeIndex, int start,
                                   int timeDraw, long ms) {

        // A shot at 5,000,000,000 ns with ms 300 gives a bound of 4,700,000,000 ns.
        long removeTime = valueList.get(removeIndex).getTime() - (ms * 1000000);
        int index = removeIndex;

        for (; index >= start; index--) {

            if (valueList.get(index).getTime() <= removeTime) {
                break;
            }
        }
        return index;
    }

    public static int findTimeForward(List<Value> valueList, int removeIndex,
                                      int timeDraw, long ms) {
        // Returns the first index at or after removeIndex whose time reaches the bound, or
        // valueList.size() if none does.
        long removeTime = valueList.get(removeIndex).getTime() + (ms * 1000000);
        int index = removeIndex;

        for (; index < valueList.size(); index++) {

            if (valueList.get(index).getTime() >= removeTime) {
                break;
            }
        }
        return index;
    }

    public static ShotResult getShotResultBack(List<Value> valueList, Shot shot, int start, long offset) {
        ShotResult shotResult = new ShotResult();
        int i = Analyze.findTimeBack(valueList, shot.getValue().getIndex(), start, 0, offset);
        // findTimeBack gives start - 1 when no sample is early enough, which is -1 when start is
        // 0, so only a real index sets a value.
        if (i > -1) {
            shotResult.setValue(valueList.get(i));
        }
        shotResult.setStartindex(i);
        shotResult.setStopindex(shot.getValue().getIndex());

        return shotResult;
    }

    public static ShotResult getShotResultForward(List<Value> valueList, Shot shot, long offset) {
        ShotResult shotResult = new ShotResult();
        // The stop index is the first sample at least offset ms after the shot. i is
        // valueList.size() when none lies that far ahead; then no value is set.
        int i = Analyze.findTimeForward(valueList, shot.getValue().getIndex(), 0, offset);
        if (i < valueList.size()) {
            shotResult.setValue(valueList.get(i));
        }
        shotResult.setStartindex(shot.getValue().getIndex());
        shotResult.setStopindex(i);

        return shotResult;
    }

}
