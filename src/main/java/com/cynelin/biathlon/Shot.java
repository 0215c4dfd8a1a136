/*
 * Holds the state of one shot: its own Value, a list of correction Values, four result slots, and
 * start and end indexes, reached only through getters and setters. A new Shot starts unfinished
 * and unfired with a fresh Value, while the correction list and all four results stay null and
 * both indexes stay 0 until set.
 */
package com.cynelin.biathlon;

import java.io.Serializable;
import java.util.List;

public class Shot implements Serializable {
	private static final long serialVersionUID = 5086384185333130830L;
	
	/**
	 * Created up front so getValue returns a non-null Value until setValue replaces it.
	 */
	private Value value = new Value();
	private List<Value> valuesCorrection;
	/**
	 * Each stays null until its setter is called, so readers must check for null before use.
	 */
	private ShotResult result1000, result600, result300, result200f;
	private boolean finished = false;
	private boolean fired = false;
	private int indexStart, indexEnd;
	
	public Value getValue() {
		return value;
	}
	public void setValue(Value value) {
		this.value = value;
	}
	public List<Value> getValuesCorrection() {
		return valuesCorrection;
	}
	public void setValuesCorrection(List<Value> valuesCorrection) {
		this.valuesCorrection = valuesCorrection;
	}
	public ShotResult getResult1000() {
		return result1000;
	}
	public void setResult1000(ShotResult result1000) {
		this.result1000 = result1000;
	}
	public ShotResult getResult600() {
		return result600;
	}
	public void setResult600(ShotResult result600) {
		this.result600 = result600;
	}
	public ShotResult getResult300() {
		return result300;
	}
	public void setResult300(ShotResult result300) {
		this.result300 = result300;
	}
	public ShotResult getResult200f() {
		return result200f;
	}
	public void setResult200f(ShotResult result200f) {
		this.result200f = result200f;
	}
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public boolean isFired() {
		return fired;
	}
	public void setFired(boolean fired) {
		this.fired = fired;
	}
	public int getIndexStart() {
		return indexStart;
	}
	public void setIndexStart(int indexStart) {
		this.indexStart = indexStart;
	}
	public int getIndexEnd() {
		return indexEnd;
	}
	public void setIndexEnd(int indexEnd) {
		this.indexEnd = indexEnd;
	}
}
