/*
 * Holds one saved recording: owner ids and name, a description, a date, the shots, and Rows of
 * timestamped float arrays, which are turned into Value lists for drawing. setValues must run
 * before setValuesDraw, setTimeNew or getTimeMax, and setValuesDraw or setValuesDrawNew must run
 * before getTimeMaxValues. These read the first or last entry, so an empty list throws
 * IndexOutOfBoundsException.
 */
package com.cynelin.biathlon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SaveObject implements Serializable {
	private static final long serialVersionUID = 1273539888714875344L;

	private int databaseid, userid;
	private String username, description;
	private Date time;
	
	private List<Shot> shots;
	private List<Row> values;
	private List<Value> valuesDraw;
	
	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}
	
	public int getDatabaseid() {
		return databaseid;
	}

	public void setDatabaseid(int databaseid) {
		this.databaseid = databaseid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public List<Row> getValues() {
		return values;
	}

	public void setValues(List<Row> values) {
		this.values = values;
	}

	public List<Value> getValuesDraw() {
		return valuesDraw;
	}
	
	/**
	 * Copies each row's time unchanged into both time and draw time, so unlike setValuesDrawNew
	 * the times are not rebased and no index is set here; any earlier draw list is replaced.
	 */
	public void setValuesDraw() {
		valuesDraw = new ArrayList<Value>();
		for(Row row:values) {
			Value value = new Value();
			value.setTime(row.getTime());
			value.setTimeDraw(row.getTime());
			value.setValues(row.getValues());
			valuesDraw.add(value);
		}
	}
	
	/**
	 * Rebases times on the first entry and numbers the entries from 0, so times 1000, 1250, 1600
	 * become 0, 250, 600 with indexes 0, 1, 2.
	 */
	public void setValuesDrawNew(List<Value> list) {
		valuesDraw = new ArrayList<Value>();
		int i = 0;
		Value value_start = list.get(0);
		for(Value value:list) {
			Value valuenew = new Value();
			valuenew.setValues(value.getValues());
			valuenew.setIndex(i);
			valuenew.setTime(value.getTime() - value_start.getTime());
			valuenew.setTimeDraw(valuenew.getTime());
			valuesDraw.add(valuenew);
			i++;
		}
	}
	
	/**
	 * Builds a list the same way as setValuesDrawNew but from Rows, and leaves this object's
	 * fields untouched.
	 */
	public static List<Value> getValues(List<Row> list) {
		int i = 0;
		long time_0 = list.get(0).getTime();
		List<Value> listvalues = new ArrayList<Value>();
		for(SaveObject.Row row:list) {
			Value value = new Value();
			value.setValues(row.getValues());
			value.setIndex(i);
			value.setTime(row.getTime() - time_0);
			value.setTimeDraw(value.getTime());
			listvalues.add(value);
			i++;
		}
		return listvalues;
	}
	
	/**
	 * Shifts every row in place so the first row is at 0; calling it again changes nothing, since
	 * the first row is then already 0.
	 */
	public void setTimeNew() {
		long time_0 = values.get(0).getTime();
		for(Row row:values) {
			row.setTime(row.getTime() - time_0);
		}
		
	}
	
	/**
	 * Time of the last row, which after setTimeNew is the time elapsed since the first row.
	 */
	public long getTimeMax() {
		return values.get(values.size()-1).getTime();
	}
	
	public long getTimeMaxValues() {
		return valuesDraw.get(valuesDraw.size()-1).getTime();
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Shot> getShots() {
		return shots;
	}

	public void setShots(List<Shot> shots) {
		this.shots = shots;
	}

	public Date getTime() {
		return time;
	}
	
	public void setTime(Date time) {
		this.time = time;
	}
	
	public class Row implements Serializable {
		private float values[];
		private long time;
		private int index;
		
		public float[] getValues() {
			return values;
		}
		public void setValues(float[] values) {
			this.values = values;
		}
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
	}
}
