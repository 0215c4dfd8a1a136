package com.cynelin.biathlon;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(android.R.style.Theme_Holo_Light);
		super.onCreate(savedInstanceState);
	}


}
