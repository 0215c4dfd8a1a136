/*
 * Renders live and recorded biathlon sensor data on an IkeGraph. setGraph must run before
 * initLines, because initLines builds every channel and the shot marker as inner objects of that
 * graph. For each sample, onDataReceived calibrates the readings against the per-channel zero and
 * hundred values and appends them to Data. It then drives the sound output, looks for shots
 * through AnalyzeShot, Butterworth-filters the last 100 samples, and draws either incrementally or
 * by repairing a region from the graph's backup. Filter holds the line-selection bit flags and the
 * cutoff read from preferences, and every drawing path consults it.
 */
package com.cynelin.biathlon.graphical;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.cynelin.biathlon.Analyze;
import com.cynelin.biathlon.AnalyzeShot;
import com.cynelin.biathlon.Data;
import com.cynelin.biathlon.DeviceServicesActivityIke;
import com.cynelin.biathlon.SaveObject;
import com.cynelin.biathlon.Shot;
import com.cynelin.biathlon.Value;
import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.sound.Sound;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/*
 * Uses the class IkeGraph for the needs of the biathlon application
 */
public class IkeGraphBiathlon {
    private IkeGraph graph;
    private IkeGraph.ChannelAbzug lineADC;
    private IkeGraph.Channel lineX;
    private IkeGraph.Channel lineY;
    private IkeGraph.Channel lineZ;
    private IkeGraph.Channel lineVector;
    private IkeGraph.ShotDraw shotDraw;
    /**
     * Elapsed-time origin for each sample's stored time; it is set once at construction and never
     * reset.
     */
    private long startTime = SystemClock.elapsedRealtimeNanos();
    /**
     * Origin for the x-axis position; onDataReceived moves it forward whenever the time axis fills
     * up.
     */
    private long startTimeDraw = SystemClock.elapsedRealtimeNanos();
    private Sound sound;
    private Sound soundLevel;
    private AnalyzeShot analyzeShot = new AnalyzeShot();
    private DeviceServicesActivityIke activityIke;
    private Data data;
    private Long time;
    private Boolean showLinesAccelerometer;
    private SaveObject saveObject;
    private SharedPreferences prefsActivity;
    private IkeGraph.ChannelAbzugFilter lineFiltered;
    private float[] valuesFiltered;
    /**
     * The three flags are bits of Filter.linesOnline: 1 draws the raw line, 2 the filtered line,
     * and 4 both, as does 3 (1|2).
     */
    public static final int LINE_RAW = 1;
    public static final int LINE_FILTER = 2;
    public static final int LINE_RAW_FILTER = 4;
    private Filter filter;

    /*
     * Constructor (save data)
     */
    public IkeGraphBiathlon(DeviceServicesActivityIke activityIke, Data data, Sound sound, Sound soundLevel, Boolean showLinesAccelerometer) {
        this.data = data;
        this.sound = sound;
        this.soundLevel = soundLevel;
        this.showLinesAccelerometer = showLinesAccelerometer;
        this.activityIke = activityIke;
        prefsActivity = PreferenceManager.getDefaultSharedPreferences(activityIke);

        filter = new Filter();
        // Integer.parseInt throws NumberFormatException if the stored preference text is not a
        // whole number.
        filter.setLinesOnline(Integer.parseInt(prefsActivity.getString("value_lines_online", "1")));
        filter.setButterworthCutoff(prefsActivity.getString("value_filter_butterworth", "2"));

        // Outside developer mode the stored choices are ignored, so only the filtered line is
        // shown and the cutoff is fixed at "10".
        if (!prefsActivity.getBoolean("show_developer", false)) {
            filter.setLinesOnline(IkeGraphBiathlon.LINE_FILTER);
            filter.setButterworthCutoff("10");
        }

    }

    public class Filter {
        private Integer linesOnline;
        private String butterworthCutoff;

        public Integer getLinesOnline() {
            return linesOnline;
        }

        public void setLinesOnline(Integer linesOnline) {
            this.linesOnline = linesOnline;
        }

        public String getButterworthCutoff() {
            return butterworthCutoff;
        }

        /**
         * The cutoff is parsed on every call, so a non-numeric string fails here rather than when
         * it is set.
         */
        public Integer getButterworthCutoffInt() {
            return Integer.parseInt(butterworthCutoff);
        }

        public void setButterworthCutoff(String butterworthCutoff) {
            this.butterworthCutoff = butterworthCutoff;
        }

        /**
         * A worked case: linesOnline 1 gives false, while 2, 3 or 4 gives true, because either the
         * FILTER bit or the RAW_FILTER bit enables filtering.
         */
        public Boolean getFiltering() {
            return ((linesOnline & IkeGraphBiathlon.LINE_FILTER) == IkeGraphBiathlon.LINE_FILTER
                    || (linesOnline & IkeGraphBiathlon.LINE_RAW_FILTER) == IkeGraphBiathlon.LINE_RAW_FILTER);
        }
    }

    /*
     * initialize the lines
     */
    public void initLines() {
        // Each drawing object is created through graph.new and so is bound to the graph set by
        // setGraph; a later setGraph does not rebind them.
        shotDraw = graph.new ShotDraw();

        // Acceleration values
        this.lineX = graph.new Channel(1, Color.rgb(255, 0, 0), 2.0f);
        this.lineY = graph.new Channel(2, Color.rgb(0, 255, 0), 2.0f);
        this.lineZ = graph.new Channel(3, Color.rgb(0, 0, 255), 2.0f);
        this.lineADC = graph.new ChannelAbzug(0, Color.rgb(0, 0, 128), 2.0f);
        this.lineVector = graph.new ChannelAbzug(-1, Color.rgb(255, 0, 0), 2.0f);

        lineX.init(graph);
        lineY.init(graph);
        lineZ.init(graph);
        lineADC.init(graph);
        lineVector.init(graph);

        this.lineFiltered = graph.new ChannelAbzugFilter(4, Color.rgb(255, 0, 128), 4.0f);
        this.lineFiltered.init(graph);
    }

    /*
     * draw saved object and create a backup of the graph
     */
    public void drawSavedObjectWithBackup() {
        // If no save object is set, nothing is drawn, but the backup is still taken of the current
        // canvas.
        drawSavedObjectAndSet(saveObject);
        graph.createBackup();
    }

    private void drawSavedObjectAndSet(SaveObject so) {
        if (so == null)
            return;

        // Prepares the object's draw values before drawSavedObject reads them through
        // getValuesDraw.
        so.setValuesDraw();
        drawSavedObject(so);
    }

    public void drawSavedObject(SaveObject so) {
        // Uses the current Filter settings, so a preference change applies to the next redraw.
        drawSavedObject(so, filter.getFiltering(), filter.getButterworthCutoffInt());
    }

    /*
     * draw the saved object (raw and optionally filtered) and its shots
     */
    public void drawSavedObject(SaveObject so, Boolean filtering, double butterworth) {
        // The raw curve is drawn using the filtered line's width and color, and the
        // Butterworth-filtered curve is then drawn over it in the ADC channel's own style.
        lineADC.drawLineLeftAll(so.getValuesDraw(), lineFiltered.getWidth(), lineFiltered.getColor());
        if (filtering ) {
            if (so != null) {
                List<Value> values = SaveObject.getValues(MeasureFile.filterButterworth(so.getValuesDraw(), butterworth));
                lineADC.drawLineLeftAll(values);
            }
        }

        shotDraw.drawShots(so.getShots());
    }

    /*
     * set the 0 value of each channel
     */
    public void setZero() {
        // Each zero becomes the mean of the last 100 (or fewer) raw readings of that channel; the
        // ADC hundred value is left unchanged.
        DescriptiveStatistics stats = getStatsValues(0);
        lineADC.setValueZero((float)stats.getMean());

        stats = getStatsValues(1);
        lineX.setValueZero((float)stats.getMean());

        stats = getStatsValues(2);
        lineY.setValueZero((float)stats.getMean());

        stats = getStatsValues(3);
        lineZ.setValueZero((float)stats.getMean());
    }

    /**
     * Explicit calibration; the ADC gets both ends, so later readings are scaled to percent
     * between valueADC0 and valueADC100.
     */
    public void setZero(float valueX, float valueY, float valueZ, float valueADC0, float valueADC100) {
        lineX.setValueZero(valueX);
        lineY.setValueZero(valueY);
        lineZ.setValueZero(valueZ);
        lineADC.setValueZero(valueADC0);
        lineADC.setValueHundred(valueADC100);
    }

    /*
     * create stats to set the zero level (last 100 measurements)
     */
    public DescriptiveStatistics getStatsValues(int channel) {
        // Window start: with 250 samples j is 150 and indices 150–249 are read; with 40 samples,
        // all are read. With no samples the statistics stay empty and their mean is NaN.
        int j = 0;
        if (data.getValues().size() >= 100) {
            j = data.getValues().size() - 100;
        }

        DescriptiveStatistics stats = new DescriptiveStatistics();
        try {
            for (int ii = j; ii < data.getValues().size(); ii++) {
                stats.addValue(data.getValues().get(ii).getValuesRaw()[channel]);
            }
        } catch (Exception e){
            System.out.println(e.toString());
        }

        return stats;
    }

    /*
     * create list which is taken for the frequency player
     */
    private List<Float> getStatsValuesSound() {
        // Collects slot 0 (the calibrated ADC value) of at most the last 10 samples; it is called
        // after data.add, so the newest sample is included.
        int j = 0;
        if (data.getValues().size() >= 10) {
            j = data.getValues().size() - 10;
        }

        List<Float> list = new ArrayList<Float>();
        for (int ii = j; ii < data.getValues().size(); ii++) {
            list.add(data.getValues().get(ii).getValues()[0]);
        }

        return list;
    }

    /*
     * draw all shots
     */
    public void drawShots(long timeStart) {
        // Needs saveObject to be set; each shot's draw time is shifted so that timeStart lies at
        // the graph's origin.
        for (Shot shot : saveObject.getShots()) {
            shot.getValue().setTimeDraw(shot.getValue().getTime() - timeStart);
            shotDraw.drawShot(shot);
        }
    }

    /*
     * draw all lines
     */
    public void drawLines(List<Value> valuesList) {
        lineADC.drawLineLeftAll(valuesList);
    }

    /*
     * receiving the values from the acceleration and ADC sensor
     */
    public void onDataReceived(float[] valuesAcc, float[] valuesADC) {
        time = SystemClock.elapsedRealtimeNanos() - startTime;
        long timeDraw = SystemClock.elapsedRealtimeNanos() - startTimeDraw;
        boolean invalidate = true;

        // check if there is still space on the time axis in the graph
        // reset the graph if there is not
        if (timeDraw >= graph.getNanosecondsMax()) {
            // Once the axis is full the graph is cleared and draw time restarts at 0. AnalyzeShot
            // is told the current sample count, and this sample is not drawn.
            startTimeDraw = SystemClock.elapsedRealtimeNanos();
            timeDraw = 0;
            graph.resetGraph();
            analyzeShot.setIndexReset(data.getValues().size());
            invalidate = false;
        }

        // get values ready for adding to data
        // from the abzug
        float f = (lineADC.getValueHundred() - lineADC.getValueZero()) / 100.0f;
        // f is the raw span of one percent. With zero 1000 and hundred 3000, f is 20, so an ADC
        // reading of 1500 is stored as (1500-1000)/20 = 25.
        float[] changedValues = new float[5];
        changedValues[0] = (short) ((valuesADC[1] - lineADC.getValueZero()) / f);
        // The cast binds to valuesAcc[1] alone, so the reading is truncated before the zero is
        // subtracted and the zero keeps its fraction; slot 0 of valuesAcc is never read.
        changedValues[1] = (short) valuesAcc[1] - lineX.getValueZero();
        changedValues[2] = (short) valuesAcc[2] - lineY.getValueZero();
        changedValues[3] = (short) valuesAcc[3] - lineZ.getValueZero();
        // Slot 4 is filled later with the newest filtered value once more than 100 samples exist.
        changedValues[4] = 0;


        // get the values for saving
        // from the raw
        float[] valuesRaw = new float[5];
        // The short casts drop fractions, and by Java narrowing rules they wrap values outside
        // -32768..32767; no calibration is applied.
        valuesRaw[0] = (short) valuesADC[1];
        valuesRaw[1] = (short) valuesAcc[1];
        valuesRaw[2] = (short) valuesAcc[2];
        valuesRaw[3] = (short) valuesAcc[3];
        valuesRaw[4] = 0;

        Value value = new Value();
        value.setTime(time);
        value.setTimeDraw(timeDraw);
        value.setValues(changedValues);
        value.setValuesRaw(valuesRaw);
        // The vector is the magnitude of the calibrated X/Y/Z acceleration.
        value.setVector(Analyze.distance(changedValues[1], changedValues[2], changedValues[3]));

        data.add(value);

        List<Float> valuesForSound = getStatsValuesSound();

        // convert values to frequency and get play the sound
        // draw values to graph
        if (soundLevel.getActive()) {
            // In level mode a tone starts when the ADC percent exceeds the threshold, provided it
            // is not already playing and is marked released; at or below the threshold it stops.
            // Otherwise the frequency follows the last 10 values.
            if (value.getValues()[0] > soundLevel.getValue()) {
                if (!soundLevel.getPlay() && soundLevel.getReleased()) {
                    soundLevel.start();
                }
            } else {
                soundLevel.stop();
            }
        } else {
            sound.setFrequency(valuesForSound);
        }

        // search for shot and draw if one is found
        // sets the index of the value_n from which we get the values to redraw things
        Shot shot = null;
        // findShot returns the index of a detected shot sample or -1. A detection makes shot
        // non-null, so the redraw below draws the marker instead of the lines.
        int index = analyzeShot.findShot(data, data.getValues());

        if (index > -1) {
            Value shotValue = data.getValues().get(index);
            shotValue.setIndex(index);

            shot = new Shot();
            shot.setValue(shotValue);
            shot.setFired(true);
            data.getShots().add(shot);

            analyzeShot.setLastShot(shot);
        }

        // check if can search for shot again
        analyzeShot.checkUnlockShot(value);

        // For example, with 150 samples, indices 50–149 are filtered. The last filtered slot-4
        // value is copied into the newest stored sample, so Data keeps a filtered value for each
        // sample from the 101st onward.
        if (data.getValues().size() > 100) {
            String butterworth = filter.getButterworthCutoff();
            List<Value> filteredValues = MeasureFile.filterButterworthX(data.getValues().subList(data.getValues().size()-100, data.getValues().size()), Integer.parseInt(butterworth));
            lineFiltered.setValues(filteredValues);
            data.getValues().get(data.getValues().size()-1).getValues()[4] = filteredValues.get(filteredValues.size()-1).getValues()[4];
        }

        // correct the ended shot and redraw the affected area
        if (analyzeShot.shotEnded(value)) {
            // When a shot ends, the graph is repaired from getIndexRedraw to the newest sample.
            // The area is restored from the backup, tinted translucent blue, and the selected
            // lines and the marker are redrawn; invalidate is skipped for this sample.
            invalidate = false;
            shot = analyzeShot.getLastShot();
            analyzeShot.shotCorrection(shot, data.getValues());
            analyzeShot.shotCorrectionSetValues(shot, data.getValues(), 4);

            int index1 = analyzeShot.getIndexRedraw();
            int index2 = data.getValues().size() - 1;
            // The rectangle runs from the redraw-start sample to the newest sample over the
            // graph's full Y range.
            RectF rect = graph.getRectangle(data.getValues().get(index1), data.getValues().get(index2), graph.getMaxY(), graph.getMinY(), graph.getMaxY(), graph.getMinY());
            graph.copyFromBackup(rect);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLUE);
            paint.setAlpha(20);

            graph.getCanvas().drawRect(rect, paint);

            if ((filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW) == IkeGraphBiathlon.LINE_RAW
                    || (filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW_FILTER) == IkeGraphBiathlon.LINE_RAW_FILTER) {
                // The segment stops one sample short of index2, the newest sample.
                lineADC.drawLineLeft(data.getValues(), index1, index2 - 1);
            }
            if ((filter.getLinesOnline() & IkeGraphBiathlon.LINE_FILTER) == IkeGraphBiathlon.LINE_FILTER
                    || (filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW_FILTER) == IkeGraphBiathlon.LINE_RAW_FILTER) {
                lineFiltered.drawLineLeft(data.getValues(), index1, index2 - 1);
            }

            if (analyzeShot.getDrawShot()) {
                shotDraw.drawShot(analyzeShot.getLastShot());
            }
        }

        // check if it is time to redraw
        if (invalidate) {
            // Lines are drawn only for samples where no shot was detected.
            if (shot == null) {
                // draw the lines (raw and/or filtered)
                if ((filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW) == IkeGraphBiathlon.LINE_RAW
                        || (filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW_FILTER) == IkeGraphBiathlon.LINE_RAW_FILTER) {
                    lineADC.drawLineLeft(data.getValues());
                }
                if ((filter.getLinesOnline() & IkeGraphBiathlon.LINE_FILTER) == IkeGraphBiathlon.LINE_FILTER
                        || (filter.getLinesOnline() & IkeGraphBiathlon.LINE_RAW_FILTER) == IkeGraphBiathlon.LINE_RAW_FILTER) {
                    lineFiltered.drawLineLeft(lineFiltered.getValues());
                }
            } else {
                shotDraw.drawShot(shot);
            }

            // paint the acceleration lines
            if (showLinesAccelerometer) {
                // The acceleration channels use drawLineRight, while the ADC and filtered lines
                // use drawLineLeft.
                lineX.drawLineRight(data.getValues());
                lineY.drawLineRight(data.getValues());
                lineZ.drawLineRight(data.getValues());
            }

            graph.invalidate();
        }
    }

    /*
     * draw section for analyze
     */
    public void drawSection(Section cut, int cutoffFrequency) {
        // draw section and reset
        graph.setTimeShift((float) (cut.getTimeStart() / Analyze.DIVNANO));
        // The axis length of 2.0 matches the window of 2 × DIVNANO nanoseconds that
        // Section.cutSection selects, and the shift moves the section start to the origin.
        graph.setNanoSecondsMax(2.0f);
        graph.resetGraph();

        // Draw times are made relative to the section start, which cutSection takes from its first
        // value, so the first point lands at 0.
        for (Value v : cut.getValues()) {
            v.setTimeDraw(v.getTime() - cut.getTimeStart());
        }

        // The shots come from saveObject, not from the section; those outside the window are still
        // passed to drawShot.
        drawShots(cut.getTimeStart());

        drawLines(cut.getValues());

        graph.invalidate();
        // The backup is taken after the section is drawn, so later copyFromBackup calls restore
        // this drawing.
        graph.createBackup();
    }

    public IkeGraph.ChannelAbzug getLineADC() {
        return lineADC;
    }

    public IkeGraph.Channel getLineX() {
        return lineX;
    }

    public IkeGraph.Channel getLineY() {
        return lineY;
    }

    public IkeGraph.Channel getLineZ() {
        return lineZ;
    }

    public void setSaveObject(SaveObject saveObject) {
        this.saveObject = saveObject;
    }

    /**
     * Must be called before initLines, which creates every channel from this graph.
     */
    public void setGraph(IkeGraph graph) {
        this.graph = graph;
    }

    /**
     * Nanoseconds since construction for the latest sample received.
     */
    public long getTime() {
        return this.time;
    }

    /**
     * The new setting takes effect on the next sample that onDataReceived draws.
     */
    public void setShowLinesAccelerometer(Boolean show) {
        showLinesAccelerometer = show;
    }

    /**
     * Returns the live Filter, so changes made through it affect the next sample drawn and the
     * next saved-object redraw.
     */
    public Filter getFilter() {
        return this.filter;
    }
}
