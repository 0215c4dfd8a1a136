package com.cynelin.biathlon;

import android.app.Application;

/**
 * Keeps the athlete chosen on the athletes screen for the whole app.
 */
public class BiathlonApplication extends Application {
	private User user;

	public void setUser(User user) {
		this.user = user;
	}

	public User getCurrentUser() {
		return user;
	}
}
