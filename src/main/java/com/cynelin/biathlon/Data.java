/*
 * Holds the sample list, detected shots, the current mode and the recorded span. startRecord
 * switches to Record and stopRecord back to Measure. findShot reports shots only in Record.
 */
package com.cynelin.biathlon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Data {

    public enum EnumState {
        Measure,
        Record,
        Analyze;
        public static final EnumSet<EnumState> ALL_OPTS = EnumSet.allOf(EnumState.class);
    }

    private EnumState state = EnumState.Measure;
    private List<Value> values = new ArrayList<Value>();

    /**
     * -1 means unset; stopRecord resets to -1 at each startRecord.
     */
    private int recordIndexStart = -1;
    private int recordIndexStop = -1;

    private List<Shot> shots = new ArrayList<Shot>();

    public Data() {
        this.values = new ArrayList<Value>();
    }

    public void startRecord() {
        // The last existing sample, so with 10 samples start is 9 and new samples follow it; an
        // empty list gives -1.
        recordIndexStart = values.size() - 1;
        recordIndexStop = -1;
        this.state = EnumState.Record;
    }

    public void stopRecord() {
        recordIndexStop = values.size() - 1;
        this.state = EnumState.Measure;
    }


    public void add(Value value) {
        this.values.add(value);
    }


    public List<Value> getValues() {
        return values;
    }

    public void setValues(List<Value> values) {
        this.values = values;
    }

    public int getRecordIndexStart() {
        return recordIndexStart;
    }

    public void setRecordIndexStart(int recordIndexStart) {
        this.recordIndexStart = recordIndexStart;
    }

    public int getRecordIndexStop() {
        return recordIndexStop;
    }

    public void setRecordIndexStop(int recordIndexStop) {
        this.recordIndexStop = recordIndexStop;
    }

    public List<Shot> getShots() {
        return shots;
    }

    public void setShots(List<Shot> shots) {
        this.shots = shots;
    }

    public EnumState getState() {
        return state;
    }

    public void setState(EnumState state) {
        this.state = state;
    }
}
