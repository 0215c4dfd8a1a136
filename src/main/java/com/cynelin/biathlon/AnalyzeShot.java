/*
 * Detects shots in a growing list of samples, measures time windows around them and rescales the
 * samples around each. findShot flags a shot from a steep change in the vector between the last
 * two samples and then stays locked until checkUnlockShot sees channel 0 below 50. shotEnded marks
 * the last shot finished once channel 0 falls to 20 or below. shotCorrection builds scaled copies
 * over the shot's span and records redraw values relative to setIndexReset.
 * shotCorrectionSetValues writes those copies back. getDrawShot must follow shotCorrection, since
 * drawShot starts null and unboxing null throws.
 */
package com.cynelin.biathlon;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeShot {

    /**
     * Keeps one peak from being reported as several shots.
     */
    private boolean lockShot = false;
    private Shot lastShot = new Shot();

    // The shot position to that reset the values.
    private int indexReset = 0;

    // Start of where to redraw.
    private int indexRedraw;
    private Boolean drawShot;

    /**
     * Each shot gets backward windows of 1000, 600 and 300 ms ending at its index and a forward
     * window of 200 ms starting there.
     */
    public static void computeShotResults(List<Shot> shots, List<Value> valueList) {
        int start = 0;
        for (Shot shot : shots) {
            shot.setResult1000(
                    Analyze.getShotResultBack(valueList, shot, start, 1000L));
            shot.setResult600(
                    Analyze.getShotResultBack(valueList, shot, start, 600L));
            shot.setResult300(
                    Analyze.getShotResultBack(valueList, shot, start, 300L));
            shot.setResult200f(
                    Analyze.getShotResultForward(valueList, shot, 200L));

            // The next shot's backward search stops at this shot.
            start = shot.getValue().getIndex();
        }
    }

    public int findShot(Data data, List<Value> valueList) {

        if (lockShot) {
            return -1;
        }

        if (valueList.size() < 2) {
            return -1;
        }

        int index = valueList.size() - 1;

        Value value1 = valueList.get(valueList.size() - 2);
        Value value2 = valueList.get(index);

        // Calculate the time difference.
        float diffht = (float) ((value1.getTime() - value2.getTime()) / Analyze.DIVNANO);

        // value1 precedes value2, so both differences are earlier minus later and their ratio is
        // the vector's change per second; with rising times, a rise from 120 to 150 over 0.005 s
        // gives 6000, past ±3000. Equal times with equal vectors give 0/0, which is NaN and
        // skipped.
        float accel = value1.getVector() - value2.getVector();

        // Compute the acceleration.
        float a = accel / diffht;

        // Make sure the acceleration is valid.
        if (!Float.isNaN(a)) {

            // Make sure the last shot was not within the previous second.
            double dt = (value1.getTime() - lastShot.getValue().getTime()) / Analyze.DIVNANO;

            // Find acceleration or deceleration peaks.
            if (a > 3000 || a < -3000) {

                // A shot also needs the vector above 100, channel 0 above 50, more than one second
                // since the last shot and Record state; the newest sample's index is returned.
                if (value1.getVector() > 100f) {
                    if (value1.getValues()[0] > 50f) {
                        if (dt > 1 && data.getState() == Data.EnumState.Record) {
                            lockShot = true;
                            return index;
                        }
                    }
                }
            }
        }

        return -1;
    }

    public void checkUnlockShot(Value value) {
        if (!lockShot) {
            return;
        }
        if (value.getValues()[0] < 50f) {
            lockShot = false;
        }
    }

    /**
     * Check to see if the shot as ended.  Note there is a boolean for outside
     * check that the shot is valid.
     * @param value Value to check.
     */
    public boolean shotEnded(Value value) {
        // Reports the end once per fired shot: the first sample with channel 0 at or below 20
        // marks it finished.
        if (!lastShot.isFired()) {
            return false;
        }
        if (lastShot.isFinished()) {
            return false;
        }
        boolean shotEnded = false;
        if (value.getValues()[0] <= 20f) {
            shotEnded = true;
        }
        lastShot.setFinished(shotEnded);
        return shotEnded;
    }

    public void shotCorrection(Shot shot, List<Value> valueList) {

        shot.setValuesCorrection(new ArrayList<Value>());

        Value shotValue = valueList.get(shot.getValue().getIndex());

        // Scale so the shot sample reads 100 in channels 0 and 4; a shot reading 80 gives 1.25, so
        // a neighbour at 40 becomes 50.
        float multi = 100f/shotValue.getValues()[0];
        float multi4 = 100f/shotValue.getValues()[4];

        int index = shot.getValue().getIndex();
        // The span runs from the nearest sample at or below 20 on or before the shot to the first
        // such sample on or after it, end excluded.
        int start = Analyze.findIndexSmallTimeBack(valueList, index, 0, 20f);
        int end = Analyze.findIndexSmallTimeForward(valueList, index, 0, 20f);

        indexRedraw = start;
        // Redraw starts at the later of start and indexReset, and the shot is drawn only if it
        // lies after indexReset.
        drawShot = index > indexReset;

        if (indexReset > start) {
            indexRedraw = indexReset;
        }

        for (int i = start; i < end; i++) {
            try {
                Value value = valueList.get(i);

                // Multiply the array.
                Value valueCorrection = new Value();
                valueCorrection.setIndex(i);

                float values[] = value.getValues();

                float values2[] = new float[5];
                values2[0] = values[0] * multi;
                values2[1] = 0;
                values2[2] = 0;
                values2[3] = 0;
                values2[4] = values[4] * multi4;
                valueCorrection.setValues(values2);

                valueCorrection.setTime(value.getTime());
                valueCorrection.setTimeDraw(value.getTime());
                shot.getValuesCorrection().add(valueCorrection);
            } catch (Exception ex) {
                System.out.println(ex.toString());
                break;
            }
         }

        shot.setIndexStart(start);
        shot.setIndexEnd(end);
    }

    public void shotCorrectionSetValues(Shot shot, List<Value> valueList, int sensorIndex) {

        for (int i = 0; i < shot.getValuesCorrection().size(); i++) {
            // Overwrites channels 0 and 4 of the original samples at the saved indices.
            Value value = valueList.get(shot.getValuesCorrection().get(i).getIndex());
            value.getValues()[0] = shot.getValuesCorrection().get(i).getValues()[0];
            value.getValues()[4] = shot.getValuesCorrection().get(i).getValues()[4];
        }
    }

    public void setLastShot(Shot lastShot) {
        this.lastShot = lastShot;
    }

    public Shot getLastShot() {
        return lastShot;
    }

    public void setIndexReset(int indexReset) {
        this.indexReset = indexReset;
    }

    public int getIndexRedraw() {
        return indexRedraw;
    }

    public boolean getDrawShot() {
        return drawShot;
    }
}
