/*
 * Holds one public integer constant, 100, for shared use.
 */
package com.cynelin.biathlon.data;

public class Static {

	
	public static final  int PICK_CONTACT_REQUEST = 100;


}
