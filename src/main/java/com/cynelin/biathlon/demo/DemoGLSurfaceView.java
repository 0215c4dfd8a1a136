/*
 * A GLSurfaceView that can be inflated from XML. It passes the layout attributes to the platform
 * constructor and adds no behaviour.
 */
package com.cynelin.biathlon.demo;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class DemoGLSurfaceView extends GLSurfaceView {

	public DemoGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
}
