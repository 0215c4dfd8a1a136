/*
 * Runs a measurement screen that records live data from a Bluetooth LE sensor, or shows a
 * measurement loaded from a file when the intent carries a short file name. onCreate reads the
 * preferences, loads the file if one is named, builds the chart once the image view has been laid
 * out, and binds to BleService. The service connection then connects to the device, and the
 * broadcast receiver turns GATT events into the connection label, sensor enabling and calls to
 * onDataReceived. Samples pass through IkeGraphBiathlon into the Data object it shares with this
 * activity, and the two toggle buttons move Data between the Measure, Record and Analyze states. A
 * non-null saveObject marks file mode: it removes the live controls and connect menu items, wires
 * the seek bars and the report upload, and stops calibration from being stored on destroy.
 */
package com.cynelin.biathlon;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cynelin.biathlon.adapters.BleServicesAdapter;
import com.cynelin.biathlon.data.DatabaseHelper;
import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.demo.DemoHeartRateSensorActivity;
import com.cynelin.biathlon.graphical.FontManager;
import com.cynelin.biathlon.graphical.IkeGraph;
import com.cynelin.biathlon.graphical.IkeGraphBiathlon;
import com.cynelin.biathlon.graphical.Section;
import com.cynelin.biathlon.sensor.BleBiathlonSensor;
import com.cynelin.biathlon.sensor.BleSensor;
import com.cynelin.biathlon.sensor.BleSensors;
import com.cynelin.biathlon.server.Upload;
import com.cynelin.biathlon.settings.MeasureSettings;
import com.cynelin.biathlon.sound.Sound;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.json.JSONException;

public class DeviceServicesActivityIke extends Activity {
	private final static String TAG = DeviceServicesActivityIke.class.getSimpleName();

	/**
	 * Intent extra keys for the device name and address. The address is used for every connect
	 * call and is also passed on to the demo activity.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private TextView connectionState;
	private TextView dataField;
	private TextView intervalField;

	private Button buttonZero;
	private Button buttonHundred;
	private Button buttonAnalyze;
	private Button buttonSave;
	private Button buttonSeekBarSingleNext;
	private Button buttonSeekBarSinglePrev;
	
	private TextView label_time;

	private RelativeLayout layoutMeasureTop1;
	private LinearLayout layoutMeasureTop2;
	private LinearLayout layoutMeasureTopAnalyze;
	private LinearLayout layoutMeasureTopAnalyze1;
	private LinearLayout layoutMeasureTopAnalyze2;
	private LinearLayout layoutMeasureTopAnalyze3;

	private ToggleButton buttonRecord;
	private ToggleButton buttonState;

	private EditText textDescription;

	/**
	 * sound plays while recording when the "play_sound" preference is set. soundLevel takes its
	 * active flag and threshold from preferences. Both are handed to IkeGraphBiathlon in onCreate.
	 */
	private Sound sound = new Sound();
	private Sound soundLevel = new Sound();

	/**
	 * Created in createGraph only after the image view has a size, so it stays null until the
	 * first layout pass; onDataReceived checks for that.
	 */
	private IkeGraph graph;
	private IkeGraphBiathlon graphBiathlon;

	/**
	 * The measurement loaded from a file, or null in live mode. Many branches below choose their
	 * behaviour by testing this field.
	 */
	private SaveObject saveObject;

	/**
	 * Part of the loaded file chosen with the time seek bar. When it is null, the cutoff seek bar
	 * redraws the whole file instead of a section.
	 */
	private Section section = null;

	private String deviceName;
	private String deviceAddress;
	/**
	 * Updated by the GATT receiver and read when the options menu is rebuilt.
	 */
	private boolean isConnected = false;

	private SeekBar seekbar;
	private SeekBar seekBarSingle;
	private SeekBar seekBarFilterCutoffFrequency;

	private BleService bleService;

	private BleServicesAdapter gattServiceAdapter;
	private BleServicesAdapter.OnServiceItemClickListener serviceListener;

	/**
	 * biathlonSensor is enabled automatically after service discovery and cleared on disconnect.
	 * activeSensor is chosen from the service list. Each is switched only against its own previous
	 * value, so changing one never disables the other.
	 */
	private BleSensor<?> biathlonSensor;
	private BleSensor<?> activeSensor;

	private Analyze analyze = new Analyze();
	/**
	 * Passed to IkeGraphBiathlon, which fills it with samples. The toggle buttons, the save button
	 * and onDataReceived read and switch the same instance.
	 */
	private Data data = new Data();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.measure);

		// get preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read once here for the initial start. The record toggle and the preference listener read
		// the preference again later.
		final boolean playSound = prefs.getBoolean("play_sound", false);
		final boolean playSoundLevel = prefs.getBoolean("play_sound_level", false);
		soundLevel.setActive(playSoundLevel);

		// The stored string must parse as an integer here. The preference listener parses later
		// changes as a double.
		int soundLevelValue = Integer.parseInt(prefs.getString("play_sound_level_value", "50"));
		soundLevel.setValue(soundLevelValue);

		// Visible time window in seconds, default 5. For a loaded file, createGraph replaces it
		// with the file's length.
		final float secondsGraphMax = Float.parseFloat(prefs.getString("listValuesOptionsTimeWindow", "5"));

		Boolean showLinesAccelerometer = prefs.getBoolean("show_lines_accelerometer", false);
	
		// Unregistered in onDestroy, so settings changes reach the graph and sounds only while
		// this activity exists.
		prefs.registerOnSharedPreferenceChangeListener(spChanged);

		Typeface icon = FontManager.getTypeface(DeviceServicesActivityIke.this, "fonts/fontawesome-webfont.ttf");

		TextView buttonMeasureReport = (TextView) findViewById(R.id.buttonMeasureReport);
		buttonMeasureReport.setTypeface(icon);

		final Intent intentForBluetooth = getIntent();
		deviceName = intentForBluetooth.getStringExtra(EXTRAS_DEVICE_NAME);
		deviceAddress = intentForBluetooth.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		label_time = (TextView) findViewById(R.id.label_time);

		layoutMeasureTop1 = (RelativeLayout) findViewById(R.id.layoutMeasureTop1);
		layoutMeasureTop2 = (LinearLayout) findViewById(R.id.layoutMeasureTop2);
		layoutMeasureTopAnalyze = (LinearLayout) findViewById(R.id.layoutMeasureTopAnalyze);
		layoutMeasureTopAnalyze1 = (LinearLayout) findViewById(R.id.layoutMeasureTopAnalyze1);
		layoutMeasureTopAnalyze2 = (LinearLayout) findViewById(R.id.layoutMeasureTopAnalyze2);
		layoutMeasureTopAnalyze3 = (LinearLayout) findViewById(R.id.layoutMeasureTopAnalyze3);
		textDescription = (EditText) findViewById(R.id.textDescription);
		saveObject = null;

		Bundle extras = intentForBluetooth.getExtras();
		// Only the presence of shortFileName decides whether a file is loaded; the load itself
		// uses the full fileName.
		final String fileName = extras.getString("fileName");
		final String shortFileName = extras.getString("shortFileName");

		if (shortFileName != null) {
			saveObject = MeasureFile.load(fileName);
			// If loading fails, a message is shown and saveObject stays null, so the screen
			// continues in live mode.
			if (saveObject == null) {
				Toast.makeText(getBaseContext(), getResources().getString(R.string.file_not_exists),
						Toast.LENGTH_SHORT).show();
			} else {
				// The loaded values are prepared for drawing, and the stored description is shown
				// read-only.
				saveObject.setValuesDraw();
				textDescription.setText(saveObject.getDescription());
				textDescription.setFocusable(false);
			}
		}

		connectionState = ((TextView) findViewById(R.id.connection_state));

		graphBiathlon = new IkeGraphBiathlon(this, data, sound, soundLevel, showLinesAccelerometer);
		graphBiathlon.setSaveObject(saveObject);
		final ImageView imageChart = (ImageView) findViewById(R.id.imageChart);

		// Before layout the view has width and height 0, so the bitmap is built here. The first
		// callback calls createGraph, which sets alreadyMeasured; the next callback sees the flag
		// and removes this listener.
		imageChart.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!alreadyMeasured) {
							createGraph(secondsGraphMax);
							// setGraph must come before initLines and setStoredZero, because
							// createGraph has just replaced the graph object. The reset button
							// repeats the same order.
							graphBiathlon.setGraph(graph);

							// Sizes the time seek bar from the graph's span. In live mode it
							// returns at once.
							setAnalyzeControls(graph.getSecondsMax());
							graphBiathlon.initLines();
							setStoredZero();
							graphBiathlon.drawSavedObjectWithBackup();
							graph.invalidate();
						} else {
							imageChart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}

				});
		
		// Starts the sound right away when the preference is set. The record toggle restarts or
		// stops it again.
		if (playSound) {
			sound.start();
		}

		buttonZero = (Button) findViewById(R.id.buttonZero);
		buttonHandlerZero(buttonZero, this);

		buttonHundred = (Button) findViewById(R.id.buttonHundred);
		buttonHandlerHundred(buttonHundred, this);

		buttonState = (ToggleButton) findViewById(R.id.buttonState);
		buttonState.setTypeface(icon);

		buttonRecord = (ToggleButton) findViewById(R.id.buttonRecord);
		buttonRecord.setTypeface(icon);

		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setTypeface(icon);
		buttonHandlerSave(buttonSave, this);

		seekbar = (SeekBar) findViewById(R.id.seekBar);
		seekBarFilterCutoffFrequency = (SeekBar) findViewById(R.id.seekBarFilterCutoffFrequency);

		// Checking starts a recording: the controls that must not change during it are hidden, the
		// previous shots are cleared, and Data starts recording. Unchecking stops it and brings
		// those controls back.
		buttonRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					buttonState.setVisibility(View.GONE);
					buttonSave.setVisibility(View.GONE);
					textDescription.setVisibility(View.GONE);
					// Reads the preference at toggle time, so a change made since onCreate is
					// honoured.
					if (prefs.getBoolean("play_sound", false)) {
						sound.start();
					} else {
						sound.stop();
					}
					Log.d("alarmCheck", "ALARM SET TO TRUE");
					data.getShots().clear();
					data.startRecord();
				} else {
					Log.d("alarmCheck", "ALARM SET TO FALSE");
					data.stopRecord();
					sound.stop();
					buttonState.setVisibility(View.VISIBLE);
					buttonSave.setVisibility(View.VISIBLE);
					textDescription.setVisibility(View.VISIBLE);
					
					// check if u should redraw 
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceServicesActivityIke.this);
					String linesOnlineValue = prefs.getString("value_lines_online", "1");
					Integer linesOnline = Integer.parseInt(linesOnlineValue);
					// Bitmask test on the preference. For example, "6" sets bit 2, so the result
					// is true. The default "1" sets neither bit 2 nor bit 4, so it is false.
					Boolean showLinesThresholded = (linesOnline & 2) == 2 || (linesOnline & 4) == 4;
					
					if (showLinesThresholded) {
						// When the thresholded lines were shown, channel 0 of every recorded value
						// is overwritten with channel 4.
						for (Value val : data.getValues()) {
							val.getValues()[0] = val.getValues()[4];
						}
					}
					
					// At each shot's end index, channel 0 takes the value of the sample before it.
					// indexEnd must lie between 1 and size-1, or get throws.
					for (Shot shot : data.getShots()) {
						int indexShot = shot.getIndexEnd();
						Value valPred = data.getValues().get(indexShot-1);
						Value valNew = data.getValues().get(indexShot);
						valNew.getValues()[0] = valPred.getValues()[0];
					}
				}
			}
		});

		// Checked: the graph is reset to the configured window, the record button appears, and
		// Data enters Measure. Unchecked: the record button is hidden, and the recorded slice is
		// redrawn in Analyze state only when both record indices are set (-1 means unset).
		// Otherwise the state is left as it was.
		buttonState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					buttonRecord.setVisibility(View.VISIBLE);
					graph.setNanoSecondsMax(graph.getSecondsMax());
					graph.resetGraph();
					data.setState(Data.EnumState.Measure);
				} else {
					buttonRecord.setVisibility(View.GONE);
					if (data.getRecordIndexStart() != -1 && data.getRecordIndexStop() != -1) {
						// subList includes the start index and excludes the stop index, so it
						// holds exactly the recorded samples.
						List<Value> values = data.getValues().subList(data.getRecordIndexStart(),
								data.getRecordIndexStop());
						data.setState(Data.EnumState.Analyze);
						boolean filtering = graphBiathlon.getFilter().getFiltering();

						// Shots are converted relative to the record start so that their indices
						// match the sublist.
						List<Shot> shots = MeasureFile.getShotsSave(data.getShots(), data.getValues(),
								data.getRecordIndexStart());

						// A local SaveObject shadows the field, so the field stays null and the
						// screen keeps its live-mode behaviour.
						SaveObject saveObject = new SaveObject();
						saveObject.setShots(shots);
						saveObject.setValuesDrawNew(values);

						// The file's maximum time is converted with Analyze.DIVNANO into the
						// seconds value that setNanoSecondsMax receives elsewhere.
						float secAccelerometerFile = (float) (saveObject.getTimeMaxValues() / Analyze.DIVNANO);
						graph.setNanoSecondsMax(secAccelerometerFile);
						graph.resetGraph();
						graphBiathlon.drawSavedObject(saveObject);
						graph.invalidate();
					}
				}
			}
		});

		buttonZero.setVisibility(View.VISIBLE);

		// Live mode hides and empties the analyze rows and titles the screen with the current
		// user. File mode empties the live rows and analyze rows 2 and 3, keeps row 1, and titles
		// the screen with the user stored with the file.
		if (saveObject == null) {
			layoutMeasureTopAnalyze1.setVisibility(View.INVISIBLE);
			layoutMeasureTopAnalyze2.setVisibility(View.INVISIBLE);
			layoutMeasureTopAnalyze1.removeAllViews();
			layoutMeasureTopAnalyze2.removeAllViews();
			layoutMeasureTopAnalyze3.removeAllViews();
			
			User user = ((BiathlonApplication) this.getBaseContext().getApplicationContext()).getCurrentUser();
			getActionBar().setTitle(user.getLastname() + " " + user.getFirstname());

		} else {
			layoutMeasureTop1.setVisibility(View.INVISIBLE);
			layoutMeasureTop2.setVisibility(View.INVISIBLE);
			layoutMeasureTop1.removeAllViews();
			layoutMeasureTop2.removeAllViews();
			layoutMeasureTopAnalyze2.setVisibility(View.INVISIBLE);
			layoutMeasureTopAnalyze2.removeAllViews();
			layoutMeasureTopAnalyze3.setVisibility(View.INVISIBLE);
			layoutMeasureTopAnalyze3.removeAllViews();
			
			User user;
			try {
				// On IOException the title keeps its default and the screen still opens.
				user = new DatabaseHelper(getBaseContext()).getUser(saveObject.getUserid());
				getActionBar().setTitle(user.getLastname() + " " + user.getFirstname());
			} catch (IOException e) {
				e.printStackTrace();
			}

			
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// BIND_AUTO_CREATE creates the service if needed. The connection callback then connects to
		// deviceAddress, and onDestroy unbinds.
		Intent gattServiceIntent = new Intent(this, BleService.class);
		bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * Handles only BleBiathlonSensor data, and only after the graph exists. In Analyze state live
	 * samples are ignored, so the recording on screen stays as it is. While recording, the label
	 * shows the seconds since the record start and the shot count. For example, 12.34 seconds and
	 * 3 shots give "T: 12.3   S: 3", with the default locale's decimal separator.
	 */
	public void onDataReceived() throws InterruptedException {
		if (this.biathlonSensor instanceof BleBiathlonSensor && this.graph != null) {
			try {
				if (!(this.data.getState() == Data.EnumState.Analyze)) {

					BleBiathlonSensor sensor = (BleBiathlonSensor) this.biathlonSensor;
					float[] values = sensor.getData();
					float[] inertials = sensor.getInertialData();
					graphBiathlon.onDataReceived(inertials, values);
	
					
					
					if (this.data.getState() == Data.EnumState.Record) {
						int idx = this.data.getRecordIndexStart();
						// A start index past the end is clamped to the last sample, so the time
						// can still be computed.
						if (idx >= this.data.getValues().size()) {
							idx = this.data.getValues().size() - 1;
						}
						if (idx >= this.data.getValues().size()) {
							return; // some error
						}
						Value value = this.data.getValues().get(idx);
						// Elapsed time is the graph's current time minus the time of the start
						// sample, converted with Analyze.DIVNANO.
						double timeDiff = graphBiathlon.getTime();
						timeDiff = (timeDiff - value.getTime()) / Analyze.DIVNANO;
						String text = String.format("T: %.1f   S: %d", timeDiff, this.data.getShots().size());
						label_time.setText(text);
					}
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setServiceListener(BleServicesAdapter.OnServiceItemClickListener listener) {
		this.serviceListener = listener;
	}

	/**
	 * Flashes the button text green for 1000 ms. The Handler posts the reset to black on the
	 * thread that handled the click.
	 */
	private void setButtonTextColor(View view) {
		final Button btn = (Button) view;
		btn.setTextColor(Color.parseColor("green"));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				btn.setTextColor(Color.parseColor("black"));
			}
		}, 1000);
	}

	/**
	 * Zeroes the lines at their current values. In live mode onDestroy stores the result, and
	 * setStoredZero restores it on the next start.
	 */
	private void buttonHandlerZero(Button button, final DeviceServicesActivityIke act) {
		button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				graphBiathlon.setZero();
				setButtonTextColor(v);
			}
		});
	}

	/**
	 * Uses the mean of the statistics at index 0 as the ADC line's hundred value. An empty
	 * DescriptiveStatistics gives NaN as its mean.
	 */
	private void buttonHandlerHundred(Button button, final DeviceServicesActivityIke act) {
		button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				DescriptiveStatistics stats = graphBiathlon.getStatsValues(0);
				graphBiathlon.getLineADC().setValueHundred((float) stats.getMean());
				setButtonTextColor(v);
			}
		});
	}

	private void buttonHandlerAnalyze(Button button, final DeviceServicesActivityIke act) {
		button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
	}

	private void buttonHandlerSave(Button button, final DeviceServicesActivityIke act) {
		button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both record indices must be set. Otherwise the user is told that nothing was
				// recorded, and nothing is saved.
				if (data.getRecordIndexStart() == -1 || data.getRecordIndexStop() == -1) {
					Toast toast = Toast.makeText(act.getBaseContext(), "Keine Daten aufgenommen", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}
				// Shot results are computed before saving so that they are written with the file.
				// The button is hidden only once the save succeeded.
				AnalyzeShot.computeShotResults(data.getShots(), data.getValues());

				// The file is saved under the application's current user, the same user shown in
				// the live-mode title.
				User user = ((BiathlonApplication) act.getBaseContext().getApplicationContext()).getCurrentUser();
				try {
					MeasureFile.save(getBaseContext(), user, data, textDescription.getText().toString(),
							data.getRecordIndexStart(), data.getRecordIndexStop());
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(act.getBaseContext(), "Speichern fehlgeschlagen", Toast.LENGTH_SHORT).show();
					return;
				}
				buttonSave.setVisibility(View.INVISIBLE);
			}
		});
	}

	private static final int RESULT_LOAD_FILE = 15698;

	/**
	 * Reacts only to RESULT_LOAD_FILE and only shows a toast. The parameter named data hides the
	 * Data field inside this method.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_LOAD_FILE) {
			if (resultCode == RESULT_OK) {
				String fileName = data.getStringExtra("fileName");
				Toast.makeText(this, "Selected File: " + fileName, Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(this, "No File Selected, Cancel Or Back Pressed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Set by createGraph and read by the layout listener to decide when to remove itself.
	 */
	private boolean alreadyMeasured = false;

	/**
	 * Reads the five calibration floats from this activity's private preferences, with 0 as the
	 * default. onDestroy writes them in live mode.
	 */
	private void setStoredZero() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		graphBiathlon.setZero(settings.getFloat("ZeroX", 0), settings.getFloat("ZeroY", 0), settings.getFloat("ZeroZ", 0),
				settings.getFloat("ZeroADC", 0), settings.getFloat("HundredADC", 0));
	}

	/**
	 * Builds the graph with the default span. For a loaded file the file's length still replaces
	 * it.
	 */
	private void createGraph() {
		createGraph(IkeGraph.SecondsMaxDefault);
	}

	private void createGraph(float sec) {
		// setTimeNew runs before getTimeMax, and the file's maximum time, converted with
		// Analyze.DIVNANO, overrides the requested span.
		if (saveObject != null) {
			saveObject.setTimeNew();
			sec = (float) (saveObject.getTimeMax() / Analyze.DIVNANO);
		}

		final ImageView imageChart = (ImageView) findViewById(R.id.imageChart);
		// Uses the current view size, so this must run after layout.
		int width = imageChart.getWidth();
		int height = imageChart.getHeight();

		alreadyMeasured = true;
		// Each call creates a new IkeGraph and bitmap, so callers must pass the new graph to
		// graphBiathlon again.
		graph = new IkeGraph();
		Bitmap bitmap = graph.create(imageChart, width, height, sec, 110f, -10f, 500f, -500f);
		Bitmap bitmapOut = graph.quicky_XY(bitmap);
		imageChart.setImageBitmap(bitmapOut);
		graph.setCharty(bitmapOut);
	}

	private void setAnalyzeControls(float seconds) {
		if (saveObject == null) {
			return;
		}
		// Seek bar maximum is (seconds - 2) * 10, truncated. For example, 12.57 seconds gives 105.
		seekbar.setMax((int) ((seconds - 2) * 10));
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each move cuts a new Section from the drawn values and draws it with the current
				// cutoff.
				if (saveObject == null) {
					return;
				}
				int cutoffFrequency = seekBarFilterCutoffFrequency.getProgress();
				section = new Section();
				section.cutSection(saveObject.getValuesDraw(), progress);
				graphBiathlon.drawSection(section, cutoffFrequency);

			}

		});

		// Cutoff range is 1 to 30. SeekBar.setMin requires Android API level 26 or higher.
		seekBarFilterCutoffFrequency.setMin(1);
		seekBarFilterCutoffFrequency.setMax(30);
		seekBarFilterCutoffFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// With a section selected, only that section is redrawn. Otherwise the whole file
				// is redrawn on a cleared graph with the flag true and the chosen cutoff.
				if (section != null) {
					graphBiathlon.drawSection(section, progress);
				} else {
					graph.resetGraph();
					graphBiathlon.drawSavedObject(saveObject, true, progress);
					graph.invalidate();
				}
			}
		});

		Button buttonMeasureReport = (Button) findViewById(R.id.buttonMeasureReport);
		buttonMeasureReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Looks up the PDF record by the file's database id and uploads it as a list of
				// one. Exceptions are printed only, so the user gets no message.
				try {
					DatabaseHelper helper = new DatabaseHelper(getBaseContext());
					FilePdf filePdf = helper.getFilePdf(saveObject.getDatabaseid());
					List<FilePdf> files = Arrays.asList(filePdf);
					Upload.uploadReport(DeviceServicesActivityIke.this, files);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		Button buttonResetGraphSeeking = (Button) findViewById(R.id.buttonResetGraphSeeking);
		buttonResetGraphSeeking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the section and rebuilding the bitmap returns to the full-file view, with
				// the stored calibration. Draw times are reset to the recorded times before the redraw.
				section = null;
				createGraph();
				graph.setNanoSecondsMax(graph.getSecondsMax());
				graphBiathlon.setGraph(graph);

				graphBiathlon.initLines();
				setStoredZero();
				for (Value val : saveObject.getValuesDraw()) {
					val.setTimeDraw(val.getTime());
				}

				graphBiathlon.drawSavedObject(saveObject);
				graph.invalidate();
			}
		});
	}

	@Override
	protected void onResume() {
		// The receiver is registered here and unregistered in onPause, so GATT broadcasts are
		// handled only while the activity is in the foreground.
		super.onResume();
		registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter());
		// On the first start the service is not yet bound, so the connection callback makes the
		// first connect call instead.
		if (bleService != null) {
			final boolean result = bleService.connect(deviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(gattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		// Only live mode stores calibration. commit writes synchronously before the activity goes
		// away.
		if (saveObject == null) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("ZeroX", graphBiathlon.getLineX().getValueZero());
			editor.putFloat("ZeroY", graphBiathlon.getLineY().getValueZero());
			editor.putFloat("ZeroZ", graphBiathlon.getLineZ().getValueZero());
			editor.putFloat("ZeroADC", graphBiathlon.getLineADC().getValueZero());
			editor.putFloat("HundredADC", graphBiathlon.getLineADC().getValueHundred());
			editor.commit();
		}
		// Sound is stopped, the listener is removed and the service is unbound, undoing what
		// onCreate started.
		sound.setPlay(false);
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(spChanged);
		super.onDestroy();
		unbindService(serviceConnection);
		bleService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gatt_services, menu);

		// Connect and disconnect follow isConnected, and both are hidden in file mode. The
		// receiver calls invalidateOptionsMenu to rebuild this menu.
		if (saveObject == null) {
			if (isConnected) {
				menu.findItem(R.id.menu_connect).setVisible(false);
				menu.findItem(R.id.menu_disconnect).setVisible(true);
			} else {
				menu.findItem(R.id.menu_connect).setVisible(true);
				menu.findItem(R.id.menu_disconnect).setVisible(false);
			}
		} else {
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_disconnect).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.menu_settings) {
			Intent intent = new Intent(this, MeasureSettings.class);
			this.startActivity(intent);
			return true;
		}
		if (id == R.id.menu_connect) {
			// Uses the bound service directly. These items are shown only in live mode.
			bleService.connect(deviceAddress);
			return true;
		}
		if (id == R.id.menu_disconnect) {
			bleService.disconnect();

			return true;
		}
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Posts the text change to the UI thread, so it can be called from any thread.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionState.setText(resourceId);
			}
		});
	}

	private void displayData(String uuid, String data) {
		if (data != null) {
			if (uuid.equals(BleBiathlonSensor.getServiceUUIDString())) {

			}
		}
	}

	/**
	 * Switches notifications to the sensor matching the discovered characteristic's service. The
	 * previous sensor is disabled when another one takes its place, and a service with no known
	 * sensor gets a single raw read. Returns false only before services have been discovered.
	 */
	private boolean enableBiathlonSensor() {
		if (gattServiceAdapter == null) {
			// service not found!
			return false;
		}

		// Takes the characteristic the adapter picked as the biathlon one and looks up a sensor by
		// the UUID of its service.
		BluetoothGattCharacteristic characteristic = gattServiceAdapter.getBiathlonCharacteristic();
		Log.d(TAG, "characteristic: " + characteristic);

		BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());

		if (sensor == null) {
			bleService.readCharacteristic(characteristic);
			return true;
		}

		// The sensor is already enabled, so it is not switched again.
		if (sensor == biathlonSensor)
			return true;

		if (biathlonSensor != null) {
			bleService.enableSensor(biathlonSensor, false);
		}

		biathlonSensor = sensor;
		bleService.enableSensor(biathlonSensor, true);

		// Stores demoClickListener in the serviceListener field.
		setServiceListener(demoClickListener);

		return true;
	}

	/**
	 * A null list is ignored. Each discovery builds a new adapter, which replaces the old one that
	 * enableBiathlonSensor and the click listeners read.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		gattServiceAdapter = new BleServicesAdapter(this, gattServices);

		gattServiceAdapter.setServiceListener(demoClickListener);
		ExpandableListView gattServicesList = (ExpandableListView) findViewById(R.id.gatt_services_list);
		gattServicesList.setAdapter(gattServiceAdapter);
		gattServicesList.setOnChildClickListener(servicesListClickListener);
	}

	/**
	 * The four actions handled by gattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BleService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BleService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	private void clearUI() {
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// bleService is the local object of the Service class
			bleService = ((BleService.LocalBinder) service).getService();
			if (!bleService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			bleService.connect(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// With the field null, onResume skips reconnecting until the service is bound again.
			bleService = null;
		}
	};

	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connected: the flag, the label and the menu are updated. The sensor is enabled only
			// after services are discovered.
			if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
				isConnected = true;
				updateConnectionState(R.string.connected);
				invalidateOptionsMenu();
			} else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)) {
				isConnected = false;
				// the next connection switches the sensor on again
				biathlonSensor = null;
				updateConnectionState(R.string.disconnected);
				invalidateOptionsMenu();
				clearUI();
			} else if (BleService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				// Show all the supported services and characteristics on the
				// user interface.
				displayGattServices(bleService.getSupportedGattServices());
				enableBiathlonSensor();
			} else if (BleService.ACTION_DATA_AVAILABLE.equals(action)) {
				displayData(intent.getStringExtra(BleService.EXTRA_SERVICE_UUID),
						intent.getStringExtra(BleService.EXTRA_TEXT));
				try {
					// The sample is read from the sensor object, not from the intent extras.
					onDataReceived();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * A click on a characteristic of a known sensor makes that sensor the active one; other
	 * characteristics get a single raw read.
	 */
	private final ExpandableListView.OnChildClickListener servicesListClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition,
				long id) {
			// Before service discovery the click is not consumed.
			if (gattServiceAdapter == null)
				return false;

			BluetoothGattCharacteristic characteristic = gattServiceAdapter.getChild(groupPosition, childPosition);
			BleSensor sensor = BleSensors.getSensor(characteristic.getService().getUuid().toString());
			// read raw data
			if (sensor == null) {
				bleService.readCharacteristic(characteristic);
				return true;
			}

			setActiveSensor(sensor);
			return true;
		}
	};

	/**
	 * Keeps at most one active sensor. The previous sensor is disabled before switching, and the
	 * current one is left as is.
	 */
	private void setActiveSensor(BleSensor<?> sensor) {
		if (sensor == activeSensor)
			return;

		if (activeSensor != null) {
			bleService.enableSensor(activeSensor, false);
		}

		activeSensor = sensor;
		bleService.enableSensor(sensor, true);
	}

	private final BleServicesAdapter.OnServiceItemClickListener demoClickListener = new BleServicesAdapter.OnServiceItemClickListener() {
		@Override
		public void onServiceUpdated(BluetoothGattService service) {
			// Asks the service to refresh the sensor for this service. Unknown services are
			// ignored.
			BleSensor sensor = BleSensors.getSensor(service.getUuid().toString());
			if (sensor == null)
				return;

			bleService.updateSensor(sensor);
		}

		@Override
		public void onServiceEnabled(BluetoothGattService service, boolean enable) {
			if (gattServiceAdapter == null)
				return;

			BleSensor sensor = BleSensors.getSensor(service.getUuid().toString());
			if (sensor == null)
				return;

			// Makes the service's sensor the active one through setActiveSensor; the enable
			// argument is not read.
			setActiveSensor(sensor);
		}

		@Override
		public void onDemoClick(BluetoothGattService service) {
			Log.d(TAG, "onDemoClick: service" + service.getUuid().toString());
			BleSensor sensor = BleSensors.getSensor(service.getUuid().toString());
			if (sensor == null) {
				return;
			}

			// Only a BleBiathlonSensor opens the demo screen, which receives the device address
			// and the service UUID.
			if (sensor instanceof BleBiathlonSensor) {
				Intent intent = new Intent();
				intent.setClass(DeviceServicesActivityIke.this, DemoHeartRateSensorActivity.class);
				intent.putExtra(EXTRAS_DEVICE_ADDRESS, deviceAddress);
				intent.putExtra("SERVICE_UUID", service.getUuid().toString());
				startActivity(intent);
			}
		}

	};

	/**
	 * Applies settings changes while the screen is open. Each key updates its own target, and any
	 * exception is printed so a bad value cannot close the activity.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			try {
				if (key.equals("play_sound")) {
					boolean play = prefs.getBoolean("play_sound", false);
					// Sound starts only while recording and only when the level sound is inactive.
					// In every other case it is stopped.
					if (play && data.getState() == Data.EnumState.Record && !soundLevel.getActive()) {
						sound.start();
					} else {
						sound.stop();
					}
				}
				if (key.equals("play_sound_level")) {
					boolean active = prefs.getBoolean("play_sound_level", false);
					soundLevel.setActive(active);
				}
				if (key.equals("play_sound_level_value")) {
					String value = prefs.getString("play_sound_level_value", "60");
					soundLevel.setValue(Double.parseDouble(value));
				}
				if (key.equals("listValuesOptionsTimeWindow")) {
					String time = prefs.getString("listValuesOptionsTimeWindow", "5");
					// Needs the graph to exist. Before the first layout the failing call is caught
					// by the handler below.
					float sec = Float.parseFloat(time);
					graph.setNanoSecondsMax(sec);
					graph.resetGraph();
				}
				if (key.equals("show_lines_accelerometer")) {
					boolean showLines = prefs.getBoolean("show_lines_accelerometer", false);
					graphBiathlon.setShowLinesAccelerometer(showLines);
				}
				
				if (key.equals("value_lines_online")) {
					// Default comes from IkeGraphBiathlon.LINE_FILTER, and the value is passed to
					// the filter as an int bitmask.
					String value = prefs.getString("value_lines_online", Integer.toString(IkeGraphBiathlon.LINE_FILTER));
					int valInt = Integer.parseInt(value);
					graphBiathlon.getFilter().setLinesOnline(valInt);
				}
				if (key.equals("value_filter_butterworth")) {
					String value = prefs.getString("value_filter_butterworth", "10");
					// The cutoff is handed over as the raw preference string.
					graphBiathlon.getFilter().setButterworthCutoff(value);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
}
