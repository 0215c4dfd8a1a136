/*
 * A serializable holder for three text settings of a PDF report: team code, language code and team
 * caption, with plain getters and setters.
 */
package com.cynelin.biathlon;

import java.io.Serializable;

public class OptionsPdf implements Serializable {

	/**
	 * A fixed ID keeps stored instances readable after a rebuild, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 8264809138414896550L;
	private String teamCode;
	private String languageCode;
	private String teamCaption;

	public String getTeamCode() {
		return teamCode;
	}
	public void setTeamCode(String teamCode) {
		this.teamCode = teamCode;
	}
	public String getLanguageCode() {
		return languageCode;
	}
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	public String getTeamCaption() {
		return teamCaption;
	}
	public void setTeamCaption(String teamCaption) {
		this.teamCaption = teamCaption;
	}
	
	
}
