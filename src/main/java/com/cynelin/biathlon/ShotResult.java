/*
 * Pairs a Value with a start and a stop index; the value stays null and both indexes stay 0 until
 * their setters are called.
 */
package com.cynelin.biathlon;

import java.io.Serializable;

public class ShotResult implements Serializable {
	private static final long serialVersionUID = 2321427544080768448L;
	
	private Value value;
	private int startindex, stopindex;
	
	public Value getValue() {
		return value;
	}
	public void setValue(Value value) {
		this.value = value;
	}
	public int getStopindex() {
		return stopindex;
	}
	public void setStopindex(int stopindex) {
		this.stopindex = stopindex;
	}
	public int getStartindex() {
		return startindex;
	}
	public void setStartindex(int startindex) {
		this.startindex = startindex;
	}
}
