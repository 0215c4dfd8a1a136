package com.cynelin.biathlon.graphical;

import com.cynelin.biathlon.Analyze;
import com.cynelin.biathlon.Value;

import java.util.List;

/*
 * Section class to save the filtered and unfiltered data
 */
public class Section {
    private List<Value> values;
    private List<Value> valuesFilter;
    private Integer indexFilterStart;
    private long timeStart;
    private long timeStartFiltered;

    public Section(){}

    /*
     * Cut the part of the data which has to be shown on the graph
     */
    public void cutSection(List<Value> values, int tenthsOfSecond) {
        // search binary the start of the data (from tenthsOfSecond) and stop (start + 2 * DIV)

        int idx1 = searchBinaryTime(values, tenthsOfSecond * Analyze.DIVNANO / 10.0f);
        // values must be sorted by ascending time. The window starts at tenthsOfSecond × DIVNANO / 10
        // and spans 2 × DIVNANO from the first sample found. If no sample reaches the start time,
        // the window starts at the last sample.
        if (idx1 < 0) {
            idx1 = values.size() - 1;
        }
        int idx2 = searchBinaryTime(values, values.get(idx1).getTime() + 2.0 * Analyze.DIVNANO );

        System.out.println(idx1 + " " + idx2 + " L: " + values.size());

        // When no sample reaches the end time, the window runs to the last sample, inclusive.
        if (idx2 >= values.size() || idx2 < 0) {
            idx2 = values.size();
        }

        // The filter copy keeps up to 100 extra samples on each side, clamped to the list bounds;
        // indexFilterStart is where the shown part begins inside it.
        int idx1F = idx1 - 100;
        int idx2F = idx2 + 100;

        if (idx1F < 0) {
            idx1F = 0;
        }
        if (idx2F > values.size()) {
            idx2F = values.size();
        }

        // subList returns views on the caller's list with exclusive ends, and a structural change
        // to that list invalidates them.
        this.valuesFilter = values.subList(idx1F, idx2F);
        this.indexFilterStart = idx1 - idx1F;
        this.values = values.subList(idx1, idx2);
        this.timeStart = this.values.get(0).getTime();
        this.timeStartFiltered = this.valuesFilter.get(indexFilterStart).getTime();
    }

    /*
     * Binary search for a time in the data; returns the index of the time,
     * otherwise the first index with a greater time or -1 if there is none
     */
    public static int searchBinaryTime(List<Value> values, double n) {
        // This is a lower-bound search and needs ascending times. For times 0, 10, 20 it returns 1
        // for 10, 2 for 15 and -1 for 25. With duplicate times any matching index may be returned.
        int index = -1;
        int lo = 0;
        int hi = values.size();
        int mid;
        boolean found = false;

        // binary search to find the value in the array
        while (lo < hi) {
            mid = (lo + hi) / 2;
            if (values.get(mid).getTime() == n) {
                index = mid;
                found = true;
                break;
            } else if (values.get(mid).getTime() < n) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }

        if (found)
            return index;

        if (lo >= values.size()) {
            return -1;
        } else {
            index = lo;
        }

        return index;
    }

    public List<Value> getValues() {
        return values;
    }

    public long getTimeStart() {
        return this.timeStart;
    }

    public List<Value> getValuesFilter() {
        return this.valuesFilter;
    }

    public Integer getIndexFilterStart() {
        return this.indexFilterStart;
    }

    public long getTimeStartFiltered() {
        return this.timeStartFiltered;
    }

}
