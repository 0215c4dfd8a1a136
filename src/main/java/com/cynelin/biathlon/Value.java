package com.cynelin.biathlon;

import java.io.Serializable;

/**
 * One sample: its time and draw time in nanoseconds, the scaled and the raw channels, the length
 * of the acceleration vector and its index in the list it belongs to. Equality stays identity, so
 * indexOf finds the very sample.
 */
public class Value implements Serializable {
	private static final long serialVersionUID = 6021853487532113011L;

	private long time;
	private long timeDraw;
	private float[] values;
	private float[] valuesRaw;
	private float vector;
	private int index;

	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getTimeDraw() {
		return timeDraw;
	}
	public void setTimeDraw(long timeDraw) {
		this.timeDraw = timeDraw;
	}
	public float[] getValues() {
		return values;
	}
	public void setValues(float[] values) {
		this.values = values;
	}
	public float[] getValuesRaw() {
		return valuesRaw;
	}
	public void setValuesRaw(float[] valuesRaw) {
		this.valuesRaw = valuesRaw;
	}
	public float getVector() {
		return vector;
	}
	public void setVector(float vector) {
		this.vector = vector;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
}
