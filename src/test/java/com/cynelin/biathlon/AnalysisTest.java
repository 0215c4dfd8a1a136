/*
 * Checks the shot analysis numbers on hand-built sample lists whose times and forces make each
 * expected index easy to work out. The helpers space samples 10 ms apart, so index i lies at i*10
 * ms and a window of n ms spans n/10 samples. The tests run from Analyze's searches, through the
 * per-shot result windows of AnalyzeShot.computeShotResults, to one AnalyzeShot instance's shot
 * detection, end and correction, and last to Section's window cut. Calls on one AnalyzeShot within
 * a test depend on their order, since its lock, last shot and reset index carry over from call to
 * call.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynelin.biathlon.graphical.Section;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the shot analysis rests on: Analyze's searches and shot results, AnalyzeShot's shot
 * detection and correction, and Section's cut of a 2 s window.
 */
public class AnalysisTest {

    /**
     * Builds one sample at the given millisecond, stored as nanoseconds; column 0 holds the force
     * and column 4 twice the force, so 80 gives 160.
     */
    private static Value value(long millis, float force, float vector) {
        Value value = new Value();
        value.setTime(millis * 1_000_000L);
        value.setValues(new float[]{force, 0, 0, 0, force * 2});
        value.setVector(vector);
        return value;
    }

    /** Samples 10 ms apart with the given forces. */
    private static List<Value> series(float... forces) {
        List<Value> values = new ArrayList<>();
        for (int i = 0; i < forces.length; i++) {
            values.add(value(i * 10L, forces[i], 0));
        }
        return values;
    }

    /**
     * All forces are zero, so only the time grid matters: 300 samples run from 0 to 2990 ms.
     */
    private static List<Value> samples(int count) {
        return series(new float[count]);
    }

    /**
     * Marks the sample at index as a shot and also records that index on the sample itself.
     */
    private static Shot shotAt(List<Value> values, int index) {
        Shot shot = new Shot();
        shot.setValue(values.get(index));
        shot.getValue().setIndex(index);
        return shot;
    }

    @Test
    public void searchesForThresholdsAndTimes() {
        // (3, 4, 0) has length 5, the 3-4-5 triangle.
        assertEquals(5f, Analyze.distance(3, 4, 0), 1e-6);

        // The forces rise to 80 at index 3 and fall back; each search below starts at that peak.
        List<Value> values = series(10, 30, 50, 80, 60, 30, 10);
        // Going back from index 3, the first force below 20 is 10 at index 0; with a threshold of
        // 5 no sample is below it, and the search also ends at index 0.
        assertEquals(0, Analyze.findIndexSmallTimeBack(values, 3, 0, 20f));
        assertEquals(0, Analyze.findIndexSmallTimeBack(values, 3, 0, 5f));
        // Going forward, 10 at index 6 is the first force below 20; when none is below 5 the
        // result is the list size, 7, one past the last index.
        assertEquals(6, Analyze.findIndexSmallTimeForward(values, 3, 0, 20f));
        assertEquals(values.size(), Analyze.findIndexSmallTimeForward(values, 3, 0, 5f));

        List<Value> times = samples(300);
        // Index 200 lies at 2000 ms, and 1000 ms earlier is index 100; index 50 (500 ms) has less
        // than 1000 ms of data behind it, so the result is -1.
        assertEquals(100, Analyze.findTimeBack(times, 200, 0, 0, 1000));
        assertEquals(-1, Analyze.findTimeBack(times, 50, 0, 0, 1000));
        // 200 ms after 2000 ms is index 220; from 2900 ms the target 3100 ms is past the last
        // sample at 2990 ms, so the size 300 comes back.
        assertEquals(220, Analyze.findTimeForward(times, 200, 0, 200));
        assertEquals(300, Analyze.findTimeForward(times, 290, 0, 200));
    }

    @Test
    public void shotResultsLookBackToThePreviousShotAndForward() {
        List<Value> values = samples(300);
        Shot first = shotAt(values, 200);
        Shot second = shotAt(values, 250);
        List<Shot> shots = new ArrayList<>();
        shots.add(first);
        shots.add(second);
        AnalyzeShot.computeShotResults(shots, values);

        // For the shot at 2000 ms, the 1000 ms window runs from index 100 to the shot, the 600 ms
        // result keeps the sample at 1400 ms, the 300 ms window starts at 1700 ms, and the forward
        // 200 ms window ends at 2200 ms.
        assertEquals(100, first.getResult1000().getStartindex());
        assertEquals(200, first.getResult1000().getStopindex());
        assertEquals(values.get(140), first.getResult600().getValue());
        assertEquals(170, first.getResult300().getStartindex());
        assertEquals(200, first.getResult200f().getStartindex());
        assertEquals(220, first.getResult200f().getStopindex());
        // the search back stops before the previous shot
        assertEquals(199, second.getResult1000().getStartindex());
        // Going 300 ms back reaches 2200 ms, index 220, which lies after the first shot, so this
        // window is not shortened.
        assertEquals(220, second.getResult300().getStartindex());

        // A shot at 500 ms has only 500 ms of samples before it, so its 1000 ms result has start
        // -1 and no sample.
        ShotResult early = Analyze.getShotResultBack(values, shotAt(values, 50), 0, 1000);
        assertEquals(-1, early.getStartindex());
        assertNull(early.getValue());

        // a shot less than 200 ms before the last sample has no sample far enough ahead
        Shot late = shotAt(values, 290);
        AnalyzeShot.computeShotResults(List.of(late), values);
        // 2900 ms plus 200 ms passes the last sample at 2990 ms, so the stop index is the size
        // 300.
        assertEquals(300, late.getResult200f().getStopindex());
        assertNull(late.getResult200f().getValue());
    }

    @Test
    public void findShotNeedsAPeakWhilePulledAndRecordingOncePerPull() {
        // findShot returns the index of the detected shot sample, or -1 when there is none.
        Data data = new Data();
        data.setState(Data.EnumState.Record);
        AnalyzeShot analyzeShot = new AnalyzeShot();
        List<Value> values = new ArrayList<>();
        // A single sample gives no shot; the second sample raises the vector from 150 to 450 at a
        // force of 80.
        values.add(value(2000, 80, 150));
        assertEquals(-1, analyzeShot.findShot(data, values));
        values.add(value(2010, 80, 450));

        data.setState(Data.EnumState.Measure);
        assertEquals(-1, analyzeShot.findShot(data, values));
        data.setState(Data.EnumState.Record);
        // The same two samples give -1 while the state is Measure and index 1 while it is Record.
        assertEquals(1, analyzeShot.findShot(data, values));
        // locked until the trigger is released below 50 %
        assertEquals(-1, analyzeShot.findShot(data, values));
        analyzeShot.checkUnlockShot(value(2020, 60, 0));
        assertEquals(-1, analyzeShot.findShot(data, values));
        // A force of 60 after the shot keeps the lock, 40 releases it, and the same samples are
        // then found again.
        analyzeShot.checkUnlockShot(value(2030, 40, 0));
        assertEquals(1, analyzeShot.findShot(data, values));

        AnalyzeShot weak = new AnalyzeShot();
        // Each pair changes one thing from the pair found above: the vector rises only to 170, the
        // force is 40, or the earlier vector is 90; each gives -1.
        assertEquals(-1, weak.findShot(data, List.of(value(2000, 80, 150), value(2010, 80, 170))));
        assertEquals(-1, weak.findShot(data, List.of(value(2000, 40, 150), value(2010, 40, 450))));
        assertEquals(-1, weak.findShot(data, List.of(value(2000, 80, 90), value(2010, 80, 450))));
        Shot last = new Shot();
        last.setValue(value(1500, 80, 450));
        weak.setLastShot(last);
        // The pair that a fresh instance finds gives -1 once a last shot at 1500 ms is set, 500 ms
        // before the pair.
        assertEquals(-1, weak.findShot(data, List.of(value(2000, 80, 150), value(2010, 80, 450))));
    }

    @Test
    public void aFiredShotEndsOnceAndIsScaledToHundred() {
        AnalyzeShot analyzeShot = new AnalyzeShot();
        List<Value> values = series(10, 30, 50, 80, 60, 30, 10);
        Shot shot = shotAt(values, 3);
        analyzeShot.setLastShot(shot);
        // The shot at index 3 has force 80; while it is not fired it does not end, even at a force
        // of 10.
        assertFalse(analyzeShot.shotEnded(values.get(6)));
        shot.setFired(true);
        // Once the shot is fired, 30 (37.5 % of 80) does not end it and 10 (12.5 %) does; a second
        // call with the same sample returns false, so the end is reported once.
        assertFalse(analyzeShot.shotEnded(values.get(5)));
        assertTrue(analyzeShot.shotEnded(values.get(6)));
        assertFalse(analyzeShot.shotEnded(values.get(6)));

        // The correction spans indices 0 to 6 and scales by 100/80 = 1.25, so 80 at index 3
        // becomes 100 and 50 at index 2 becomes 62.5; the corrected copy holds 6 entries, matching
        // indices 0 to 5.
        analyzeShot.shotCorrection(shot, values);
        assertEquals(0, shot.getIndexStart());
        assertEquals(6, shot.getIndexEnd());
        assertEquals(6, shot.getValuesCorrection().size());
        assertEquals(100f, shot.getValuesCorrection().get(3).getValues()[0], 1e-4);
        assertEquals(62.5f, shot.getValuesCorrection().get(2).getValues()[0], 1e-4);
        // With no reset index set, the redraw starts at 0 and the shot is drawn.
        assertEquals(0, analyzeShot.getIndexRedraw());
        assertTrue(analyzeShot.getDrawShot());

        // After writing back, column 0 and column 4 (160 before) of the shot sample both read 100,
        // while index 6, the end index, keeps its force of 10.
        analyzeShot.shotCorrectionSetValues(shot, values, 4);
        assertEquals(100f, values.get(3).getValues()[0], 1e-4);
        assertEquals(100f, values.get(3).getValues()[4], 1e-4);
        assertEquals(10f, values.get(6).getValues()[0], 1e-4);

        // A reset index of 4, later than the shot's start at 0, moves the redraw start to 4 and
        // stops the shot from being drawn.
        analyzeShot.setIndexReset(4);
        analyzeShot.shotCorrection(shot, values);
        assertEquals(4, analyzeShot.getIndexRedraw());
        assertFalse(analyzeShot.getDrawShot());
    }

    @Test
    public void sectionsCutTwoSecondsWithFilterMargins() {
        List<Value> values = samples(500);
        // Times are in nanoseconds: 100 ms is exactly index 10, 105 ms gives the next sample, 11,
        // and 6 s lies past the last sample at 4990 ms, giving -1.
        assertEquals(10, Section.searchBinaryTime(values, 100_000_000));
        assertEquals(11, Section.searchBinaryTime(values, 105_000_000));
        assertEquals(-1, Section.searchBinaryTime(values, 6_000_000_000.0));

        Section section = new Section();
        // The start is given in tenths of a second, so 5 means 500 ms at index 50; the 2 s window
        // holds 200 samples, up to index 249.
        section.cutSection(values, 5);
        assertEquals(200, section.getValues().size());
        assertEquals(500_000_000L, section.getTimeStart());
        // The filter copy reaches 100 samples past the window, to index 349, and 100 before it but
        // not below 0; so it starts at 0, and the window begins 50 entries into it.
        assertEquals(350, section.getValuesFilter().size());
        assertEquals(50, (int) section.getIndexFilterStart());

        section.cutSection(values, 40);
        // the window runs to the last sample, the filter copy starts 100 samples before it
        assertEquals(100, section.getValues().size());
        assertEquals(values.get(400), section.getValues().get(0));
        // Start 40 is index 400; the window 400 to 499 holds 100 samples, and the filter copy 300
        // to 499 holds 200, with the window 100 entries in.
        assertEquals(200, section.getValuesFilter().size());
        assertEquals(100, (int) section.getIndexFilterStart());
        // timeStartFiltered is the time of the window's first sample, 4 s, not the time of the
        // filter copy's first sample.
        assertEquals(4_000_000_000L, section.getTimeStartFiltered());

        // a start beyond the last sample shows the last sample
        section.cutSection(values, 60);
        assertEquals(List.of(values.get(499)), section.getValues());
    }
}
