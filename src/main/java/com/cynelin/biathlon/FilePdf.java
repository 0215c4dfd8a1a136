package com.cynelin.biathlon;

/**
 * A saved file together with its athlete, as the report needs them.
 */
public class FilePdf {
	private FileBiathlon file;
	private User user;

	public FileBiathlon getFile() {
		return file;
	}
	public void setFile(FileBiathlon file) {
		this.file = file;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
