/*
 * Shows live readings from a BLE biathlon sensor. Each data callback from a BleBiathlonSensor
 * records a time-stamped Value, writes the raw data and elapsed time to a text view, and redraws
 * the graph. The chart image is drawn once layout has given it a size: the global layout listener
 * builds the graph on the first pass and removes itself on a later one. The save button writes a
 * newline-joined list of strings to a file on external storage and shows a toast if writing fails.
 */
package com.cynelin.biathlon.demo;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynelin.biathlon.R;
import com.cynelin.biathlon.Value;
import com.cynelin.biathlon.graphical.IkeGraph;
import com.cynelin.biathlon.sensor.BleBiathlonSensor;
import com.cynelin.biathlon.sensor.BleSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Demonstrates reading data from bluetooth devices by showing the data on a graph.
 */
public class DemoHeartRateSensorActivity extends DemoSensorActivity {
    private static final String TAG = DemoHeartRateSensorActivity.class.getSimpleName();
    /**
     * Null until measureTest runs on the first layout pass.
     */
    private IkeGraph graph;

    private GLSurfaceView view;

    private TextView viewText;
    /**
     * Taken when the activity object is built. Elapsed times are uptime milliseconds from here, a
     * clock that does not advance during deep sleep.
     */
    private long startTime = SystemClock.uptimeMillis();
    private List<Value> values = new ArrayList<>();
    private String ONEDRIVE_Client_ID = "YOUR_ONEDRIVE_CLIENT_ID";
    
    private boolean picker = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_opengl);
        view = (GLSurfaceView) findViewById(R.id.gl);
        getActionBar().setTitle(R.string.title_demo_heartrate);
        viewText = (TextView) findViewById(R.id.text);
        final ImageView imageChart = (ImageView) findViewById(R.id.imageChart);

        imageChart.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs on every layout pass. The first pass draws the chart, and a later pass, with
            // alreadyMeasured then true, removes the listener.
            @Override
            public void onGlobalLayout() {
              if (alreadyMeasured ) imageChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              else measureTest();
            }
        });
        
        final Button buttonSave = (Button) findViewById(R.id.buttonSave);
        
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Missing parent folders are created too. If the folder still cannot be made,
				// opening the stream throws and the catch shows the toast.
				File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/dir1/dir2");
				root.mkdirs();
				File file = new File(root, "filename");
				
				ArrayList<String> list = new ArrayList<>();
				
				for (Value value : values) {
				}
				
				// Try-with-resources closes the stream whether or not the write succeeds.
				try (FileOutputStream stream = new FileOutputStream(file)) {
					// getBytes uses the platform default charset.
					stream.write(TextUtils.join("\n", list).getBytes());
                } catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(DemoHeartRateSensorActivity.this, "Speichern fehlgeschlagen", Toast.LENGTH_SHORT).show();
				}
            }
        });
    }

    /**
     * Set at the start of measureTest, so later layout passes remove the listener instead of
     * drawing again.
     */
    private boolean alreadyMeasured = false;

    /**
     * Builds the graph using the image's laid-out width and height along with
     * IkeGraph.SecondsMaxDefault and four fixed float bounds, then shows the resulting bitmap.
     */
    private void measureTest() {
        ImageView imageChart = (ImageView) findViewById(R.id.imageChart);
        alreadyMeasured = true;

        this.graph = new IkeGraph();
        imageChart.setImageBitmap(graph.quicky_XY(graph.create(imageChart, imageChart.getWidth(), imageChart.getHeight(),
                IkeGraph.SecondsMaxDefault, 110f, -10f, 500f, -500f)));
    }

    @Override
    public void onDataRecieved(final BleSensor<?> sensor, String data) {
        // Data from any other sensor type is ignored.
        if (sensor instanceof BleBiathlonSensor) {
            BleBiathlonSensor s = (BleBiathlonSensor) sensor;
            float[] d = s.getData();
            // Indexes 1 to 3 are read, so this array needs at least four elements.
            float[] a = s.getInertialData();

            // Milliseconds since startTime. For example, a start of 10000 and a current uptime of
            // 12500 give 2500.
            long endTime = SystemClock.uptimeMillis() - startTime;
            
           float upDownDegree = a[1];
           float turnDegree = a[2];
           float fwdDegree = a[3];
           
           // Only the elapsed time is stored in the Value.
           Value value = new Value();
           value.setTime(endTime);
           values.add(value);

            String displayString = data + "\nZeit: " + endTime;

            viewText.setText(displayString);
            // Asks the graph to redraw after each reading.
            graph.invalidate();
        }
    }

}
