/*
 * Plain serializable holder for an athlete's id and name. Upload sends the first and last name
 * with each file of the report.
 */
package com.cynelin.biathlon;

import java.io.Serializable;

/**
 * An athlete of user_table.
 */
public class User implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized Users readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 3342196412887093501L;

	private int id;
	private String firstname;
	private String lastname;

	/**
	 * Leaves id at 0 and both names null until the setters fill them.
	 */
	public User() {
	}

	public User(int id, String firstname, String lastname) {
		this.id = id;
		this.firstname = firstname;
		this.lastname = lastname;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
}
