/*
 * Plain holder for one saved measurement file of an athlete. Upload reads the bytes at filepath
 * and sends the name, description and save date with the report request.
 */
package com.cynelin.biathlon;

import java.util.Date;

/**
 * A row of files_table: one saved measurement file of a user.
 */
public class FileBiathlon {
	private int id;
	/**
	 * Path of the file on the device. Upload reads the whole file from this path.
	 */
	private String filepath;
	private String filename;
	private String description;
	private int userid;
	/**
	 * Upload formats it as yyyy-MM-dd HH:mm in the report request.
	 */
	private Date savedate;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getUserid() {
		return userid;
	}
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public Date getSavedate() {
		return savedate;
	}
	public void setSavedate(Date savedate) {
		this.savedate = savedate;
	}
}
