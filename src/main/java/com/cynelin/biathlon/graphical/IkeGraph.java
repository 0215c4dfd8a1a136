/*
 * Draws a time-series chart into an Android Bitmap that an ImageView displays. create records the
 * size, the time span and a left and a right value range; quicky_XY then builds the working canvas
 * and calls resetGraph, which lays out the plot box in the static drawSizes array, draws grid,
 * axis labels and coloured bands, and clips the canvas to the box. The inner Channel classes draw
 * line segments between Value samples, placing time with getCoordinateX and values with
 * getRectangle. ShotDraw adds vertical shot lines, and drawMarker and copyFromBackup repaint from
 * a backup bitmap copied from charty. Every coordinate mapping reads size_drawarea and drawSizes,
 * so draw_the_grid must run before any drawing.
 */
package com.cynelin.biathlon.graphical;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.widget.ImageView;

import com.cynelin.biathlon.Analyze;
import com.cynelin.biathlon.Shot;
import com.cynelin.biathlon.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class IkeGraph {
	/**
	 * Same-sized copy of charty made by createBackup; drawMarker and copyFromBackup paint it back
	 * to erase what was drawn over it.
	 */
	private Bitmap backup ;
	private Bitmap charty;
	/**
	 * Created by quicky_XY over the bitmap it returns; the target of all drawing by this class and
	 * its inner classes.
	 */
	private Canvas canvas;
	private ImageView view;
	private int height;
	private int width;
	    
    /**
     * Left-axis range used for the axis labels, the coloured bands and the Channel "Left" methods;
     * the "Right" pair serves the Channel "Right" methods.
     */
    private float yMax;
	private float yMin;
	private float yMaxRight;
	private float yMinRight;
	
	// setupable from above
	private float secondsMax;
	/**
	 * Time span across the full plot width in nanoseconds; getFactorX divides it by the box width.
	 */
	private long nanosecondsMax;
    
    /**
     * Shift of the vertical grid lines, in the same unit as timeFrameSeconds in draw_the_grid,
     * since both are converted with Analyze.DIVNANO.
     */
    private float timeShift = 0;
    
	public static float SecondsMaxDefault = 5;

	/**
	 * Bottom-right corner of the plot box (left + width, top + height), set by draw_the_grid.
	 */
	private Point size_drawarea;
	
	/**
	 * Number of horizontal bands: 11 inner grid lines and 13 axis labels.
	 */
	private int gridAxisLeftDivide = 12;
	private final int textSizeLeft = 40;
	
	// drawing area configuration
	static int draw_only_this_idx = -1; 
	/**
	 * Plot box as {left, top, width, height}; static so plot_array_list can read it, which means
	 * each draw_the_grid call overwrites it for every instance.
	 */
	static int drawSizes[];
	
	private boolean initialDrawingIsPerformed = false;
	
	public IkeGraph() {
		
	}
	
	/**
	 * Nanoseconds divided by nanoseconds per pixel, plus the box's left edge: with a 5 s span, a
	 * 922-pixel box starting at 62 and timeDraw 2.5 s, x = 461 + 62 = 523.
	 */
	private float getCoordinateX(Value v) {
		return v.getTimeDraw() / getFactorX() + drawSizes[0];
	}
	
	/**
	 * Does not create the canvas; seconds become nanoseconds here, e.g. 5 becomes 5,000,000,000.
	 */
	public Bitmap create(ImageView view, int width, int height, float secondsMax, float yMax, float yMin, float yMaxRight, float yMinRight) {
		this.view = view;
		this.width=width;
		this.height=height;
		this.yMin = yMin;
		this.yMax = yMax;
		this.yMaxRight = yMaxRight;
		this.yMinRight = yMinRight;
		
		this.nanosecondsMax = (long) (secondsMax * 1000000000f);
		this.secondsMax = secondsMax;

		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Bitmap quicky_XY(Bitmap proto){

		// Drawing goes to a new bitmap of proto's size, so proto itself is left unchanged.
		Bitmap bmp = Bitmap.createBitmap(proto.getWidth(), proto.getHeight(), Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(bmp);
	
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, proto.getWidth(), proto.getHeight());
		final RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff000000);
		// A corner radius of 0 makes this an opaque black fill of the whole bitmap.
		canvas.drawRoundRect(rectF, 0, 0, paint);
		// Leaves the canvas clipped to the plot box, so proto is copied only inside the box.
		resetGraph(this.canvas);
		Rect rectSrc = new Rect (0, 0, proto.getWidth(), proto.getHeight());
		Rect rectDst = new Rect(0,0, proto.getWidth(), proto.getHeight());
		canvas.drawBitmap(proto, rectSrc, rectDst, paint);
		return bmp;
	}
		
	
    /**
     * Maps a value to y as top + (yMax - y) / unitsPerPixel: range 0..120 over 550 pixels with top
     * 25 puts 60 at 25 + 275 = 300.
     */
    public RectF getRectangle(Value v1, Value v2, float y1, float y2, float yMax, float yMin) {

		float fact1 = getFactorY(yMax, yMin);
    	
		float x1 = getCoordinateX(v1);
    	float minus = -y1 / fact1;
    	float y1Act = minus + drawSizes[1];
    	float diff = yMax / fact1;
    	y1Act = y1Act + diff;
    	float x2 = getCoordinateX(v2);
    	float minus2 = -y2 / fact1;
    	float y2Act = minus2 + drawSizes[1];
    	y2Act = y2Act + diff;
		// The RectF carries two endpoints, point 1 as left/top and point 2 as right/bottom, in no
		// sorted order.
		return new RectF(x1, y1Act, x2, y2Act);
    }
	
	
	
	/**
	 * Requires the canvas created by quicky_XY.
	 */
	public void resetGraph () {
		resetGraph(canvas);
	}
	
	public void resetGraph (Canvas canvas) {
		// Indices 0 and 1 are the caption labels, empty here; 2 and 3 are max and min as text,
		// parsed again in draw_the_grid.
		String[] example_DisplayProperty = { "", "",
                Double.toString(yMax),
                Double.toString(yMin)};

		Vector dp = new Vector();
		dp.add(example_DisplayProperty);

		draw_the_grid(canvas, dp);
		draw_areas(canvas);
	}
	
	private void draw_areas(Canvas canvas) {
		// paint the green and the red area

        Paint u = new Paint();
        u.setStyle(Paint.Style.FILL);
        u.setColor(Color.GREEN);

        u.setAlpha(100);

        // Band limits convert values to pixels above the box bottom: range 0..120 over 550 pixels
        // puts 60 at 275 and 80 at about 367 pixels up.
        float factor = getFactorY(yMax, yMin);
        float left = drawSizes[0];
        float top = size_drawarea.y + 
        ( (60f - yMin) / factor)*-1;
        float right = drawSizes[0] + drawSizes[2];
        float bottom = (size_drawarea.y + 
        ( (80f - yMin) / factor)*-1);

        canvas.drawRect(left,
        top,
        right,
        bottom, u);
        
        // Second band covers values 80 to 100 in red; alpha 100 keeps both bands translucent.
        u.setColor(Color.RED);
        u.setAlpha(100);

        
        // second box
        left = drawSizes[0];
        top = size_drawarea.y + 
        ( (80f - yMin) / factor)*-1;
        right = drawSizes[0] + drawSizes[2];
        bottom = (size_drawarea.y + 
        ( (100f - yMin) / factor)*-1);
        
        canvas.drawRect(left,
        top,
        right,
        bottom, u);
	}
	
	public void draw_the_grid(Canvas canvas, Vector display_properties) {

		// draw the general area

		Paint paintBrush;
		Object property = null;
		// With the default -1 the first entry of display_properties is used.
		if (draw_only_this_idx == -1)
			property = display_properties.elementAt(0);
		else
			property = display_properties
					.elementAt(draw_only_this_idx);

		String[] dpe = (String[]) property;
		int[] drawSizes = new int[4];

		final double minAxis = Double.parseDouble(dpe[3]);
		final double maxAxis = Double.parseDouble(dpe[2]);

		paintBrush = new Paint();
		paintBrush.setTextSize(textSizeLeft);

		// The left margin is the width of the max label at text size 40, so the labels fit beside
		// the box.
		int width_text_disp = getCurTextLengthInPixels(paintBrush, Double.toString(maxAxis));

		final int height_empty_space = height;
		final int width_empty_space = width;
		final int small_seperation = 2;

		// drawSizes[] = {x_start of box, y start of box, width of box, height of box }
		drawSizes[0] = width_text_disp + small_seperation;

		drawSizes[1] = 25;
		// Width 1000 and a 60-pixel label give left 62 and width 922; height 600 gives top 25,
		// height 550 and bottom 575.
		drawSizes[2] = (width_empty_space)
		 - small_seperation
				- width_text_disp
				- 16;
		drawSizes[3] = (height_empty_space - (50));
		IkeGraph.drawSizes = drawSizes;
		// fill the main rectangle
		paintBrush.setStyle(Paint.Style.FILL);
		paintBrush.setColor(Color.WHITE);
		canvas.drawRect(drawSizes[0], drawSizes[1],
				(drawSizes[0] + drawSizes[2]),
				(drawSizes[1] + drawSizes[3]),
				paintBrush);

		// size_drawarea must be set here before getFactorX or getFactorY can be used.
		size_drawarea = new Point (drawSizes[0] + drawSizes[2], drawSizes[1] +
				drawSizes[3]);
		
		// draw the outline of the rectangle
		paintBrush.setColor(Color.GRAY);
		paintBrush.setStyle(Paint.Style.STROKE);
		canvas.drawRect(drawSizes[0], drawSizes[1],
				(drawSizes[0] + drawSizes[2]),
				(drawSizes[1] + drawSizes[3]),
				paintBrush);

		// draw the horizontal separation(s) for the grid
		for (int i = 1; i < gridAxisLeftDivide; i++) {
			// Integer division places line i at top + i * height / 12, rounded down.
			canvas.drawLine(drawSizes[0], drawSizes[1] + (i)
					* (drawSizes[3]) / gridAxisLeftDivide,
					drawSizes[0] + drawSizes[2],
					drawSizes[1] + (drawSizes[3] * (i))
							/ gridAxisLeftDivide, paintBrush);
		}

		// draw the vertical time lines
		long timeFrameSeconds = (long) (nanosecondsMax / Analyze.DIVNANO);
		float simpleFactor = getFactorX();	
		
		// Converts the time shift into pixels so every vertical line moves left by the same
		// amount.
		float xPositionDecrement = (float) (timeShift * Analyze.DIVNANO / simpleFactor);
		
		int intTimeShift = (int) Math.ceil(timeShift);
		int intTimeLow = (int) Math.floor(timeShift);
		
		// When timeFrameSeconds is 0 the start is never below the bound, so the loop body, and its
		// division, does not run.
		for (int i = intTimeLow + 1; i < (intTimeShift + timeFrameSeconds); i++) {
			canvas.drawLine(drawSizes[0] + (i)
					* (drawSizes[2]) / timeFrameSeconds - xPositionDecrement, drawSizes[1],
					drawSizes[0] + (drawSizes[2] * (i))
							/ timeFrameSeconds  - xPositionDecrement, drawSizes[1]
							+ drawSizes[3], paintBrush);
		}

		// Labels are printed without decimals. The canvas is then clipped to the box with
		// INTERSECT and never restored, so later drawing on it, including draw_areas, stays inside
		// the box.
		print_axis_values_4_grid(canvas, dpe[1],
				String.format("%.0f", maxAxis),
				String.format("%.0f", minAxis),
				dpe[0], 10, 0);

		// do the clipping
		canvas.clipRect(drawSizes[0], drawSizes[1],
				drawSizes[0] + drawSizes[2],
				drawSizes[1] + drawSizes[3],
				Region.Op.INTERSECT);
	}

	
	/**
	 * Display the values of the left axis and the caption.
	 * @param orientation 0 or 1, selects the position of the caption
	 * 
	 */
	public void print_axis_values_4_grid(Canvas canvas, String lab1, String maxAxis,
			String minAxis, String lab2, int pixelsForDisplacement, int orientation) {
		// Value step per band: range 0..120 gives 10 per label.
		double div_by_maxAxis_minAxis = (Double.valueOf(maxAxis) - Double
				.valueOf(minAxis)) / gridAxisLeftDivide;

		double plac_to_put = Double.valueOf(minAxis);

		Paint paintBrush = new Paint();
		paintBrush.setColor(Color.WHITE);
		paintBrush.setTypeface(Typeface.SANS_SERIF);
		paintBrush.setTextSize(textSizeLeft);

		for (int i = 0; i <= gridAxisLeftDivide; i++) {
			String s = String.format("%.0f", plac_to_put + i * div_by_maxAxis_minAxis);
			
			if (i == -1) {  
				int where = (int) (drawSizes[1] + drawSizes[3]
						- (drawSizes[3] * i) / gridAxisLeftDivide + 20);
				canvas.drawText(s, pixelsForDisplacement, where,
						paintBrush);
				
			} else {
				// Label i sits at bottom - height * i / 12 + 20, drawn 3 pixels higher: with top
				// 25 and height 550, i = 6 gives 320, drawn at 317.
				int where = (int) (drawSizes[1] + drawSizes[3]
						- (drawSizes[3] * i) / gridAxisLeftDivide + 20);
				canvas.drawText(s, pixelsForDisplacement,
						where - 3, paintBrush);
			}
		}

		// Caption is drawn at size 10; an orientation other than 0 or 1 draws no caption.
		paintBrush.setTextSize(10f);
		
		switch (orientation) {
			case 0:
				canvas.drawText ("  " + lab2 + " - " + lab1, pixelsForDisplacement - 2, 
						drawSizes[1] - 12, 
						paintBrush);
			break;

			case 1:
				canvas.drawText ("  " + lab2 + " - " + lab1, pixelsForDisplacement - 2 - 30, 
						drawSizes[1] - 15, 
						paintBrush);
			break;
			
		}

	}
	
	/**
	 * Plots the values as a line into the drawing area.
	 *
	 * @param canvas
	 * @param values the values as strings
	 * @param display_properties the axis properties
	 * @param label
	 * @param idx index of the axis properties to use
	 * @return false if the values could not be drawn
	 */
	 public static boolean plot_array_list(Canvas canvas,
			 Vector values, Vector display_properties, String label, int idx) {

	        // keep track of where the last point was
	        Point last_point_lp1 = new Point();
	        
	        last_point_lp1.set(0, 0);
	        
	        // paint brush
	        Paint paintBrush = new Paint();

	        try {

	            paintBrush.setStyle(Paint.Style.STROKE);

	            // boundaries for the setting drawing area
	    		String[] dpe = (String[]) display_properties.elementAt(idx);

	            // The range is widened outward, e.g. max 87 becomes 90 and min 12 becomes 0.
	            final double y_max = get_ceiling_or_floor(Double.parseDouble(dpe[2]), true);
	            final double y_min = get_ceiling_or_floor(Double.parseDouble(dpe[3]), false);           

	            // the number of values to process
	            int size_of_readers = values.size();
	            // x spacing comes from the sample count, so index n lands at n * width / size and
	            // the last sample sits one step short of the right edge.
	            final double timeframeSize = size_of_readers;

	            // initial point
	            Point dp = scale_point(0, Double.parseDouble((String) values.elementAt(0)), last_point_lp1, 
	            		drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], timeframeSize,
	            		0, y_max, y_min );
	            int xValPrevious = dp.x;	
	            int yValPrevious = dp.y;
	            
	            paintBrush.setColor(Color.GREEN);
	            
	            // Point squares are added only for fewer than 30 samples.
	            if (size_of_readers < 30) {
					canvas.drawRect(xValPrevious - 2, yValPrevious - 2, xValPrevious + 2, yValPrevious + 2,
							paintBrush);
	            }
	            	
	            for (int ic = 1; ic < size_of_readers; ic++) {
	            	double target_point_y = Double.parseDouble((String) values.elementAt(ic));
	            	
	            	// Skipped NaN samples leave the previous point in place, so the next segment
	            	// bridges the gap.
	            	if (Double.isNaN(target_point_y)) {
	            		continue;
	            	}
   				 	
	            	dp = scale_point(ic, target_point_y, dp, 
		            		drawSizes[0], drawSizes[1], drawSizes[2], drawSizes[3], timeframeSize,
		            		0, y_max, y_min);
	            	
	            	int drawXValue = dp.x;
		            int drawYValue = dp.y;
		          
		            if (size_of_readers < 30) {
						canvas.drawRect(drawXValue - 2, drawYValue - 2, drawXValue + 2, drawYValue + 2,
								paintBrush);
		            }
		            canvas.drawLine(xValPrevious, yValPrevious, drawXValue, drawYValue,
							paintBrush);
	            
					xValPrevious = drawXValue;
					yValPrevious = drawYValue;
	            }
	            
	        } catch (Exception e) {
	            // Any failure returns false: empty values, an unparsable string, a bad idx, or a
	            // null from scale_point when the range collapses.
	            return false;
	        }
		
		return true;

	}
	
	/**
	 * Maps a sample index and its value to a position in the drawing area.
	 * @return the position, or null if the y range is empty
	 */
	private static Point scale_point(int count, double target_point_y, Point pt, int start_x, int start_y,
			 int draw_width, 
			int drawSizes3, double timeframeSize, double zeroTime, double absoluteYMax, double absoluteMinY) {
		
		// Equal bounds would give an infinite factorY, so null is returned instead.
		if (absoluteYMax == absoluteMinY) {
			return null;
		}
		
		final Point dp = new Point();
		
		// Fit the graph into this width.
		double factorX = draw_width / (timeframeSize - zeroTime);
		
		// Four samples over 922 pixels give factorX 230.5, so indices land at 0, 230, 461 and 691
		// before the offset.
		int x = (int)((count - zeroTime) * factorX);
		
        x += start_x; // leftmost pixel
        
        double factorY = drawSizes3 / (absoluteYMax - absoluteMinY); 
        
		// Range 0..90 over 550 pixels with top 25 puts 45 at 275 + 25 = 300.
		int y =  (int)((absoluteYMax - target_point_y) * factorY);
		
        y += start_y; // higher
        
        try {
			dp.x = x;
			dp.y = y;
			return dp;
        } catch (Exception e) {
	        	return null;
	        }

	}
	
	 /**
	  * Returns the pixel width of the text's bounding box at the brush's current text size.
	  */
	 private static int getCurTextLengthInPixels(Paint paintBrush, String s) {
	        paintBrush.getFontMetrics();
	        
	        Rect bounds = new Rect();
	        paintBrush.getTextBounds(s, 0, s.length(), bounds);
			return bounds.width();
		}

	/**
	 * Rounds to one step of the value's leading power of ten, away from zero for the ceiling of
	 * positives and floor of negatives and toward zero otherwise; magnitudes up to 1.0 are handled
	 * in hundredths.
	 */
	public static double get_ceiling_or_floor(double valueInput,
			boolean ceiling) {
		double valueReturn = 0.0;
		double neg = 1.0;

		if (valueInput == 0.0)
			return 0.0;

		// The sign is removed here and put back at the end, so both signs use the same rounding
		// code.
		if (valueInput < 0.0) {
			neg = -1;
			valueInput = valueInput * -1;
		}

		// values outside of the ranges get no multiplier
		int multiplier = 0;

		// Multiplier is the power of ten of the leading digit, for magnitudes 1 up to 100000.
		if (valueInput >= 1.0 && valueInput < 10.0) {
			multiplier = 1;
		} else if (valueInput >= 10.0 && valueInput < 100.0) {
			multiplier = 10;
		} else if (valueInput >= 100.0 && valueInput < 1000.0) {
			multiplier = 100;
		} else if (valueInput >= 1000.0 && valueInput < 10000.0) {
			multiplier = 1000;
		} else if (valueInput >= 10000.0 && valueInput < 100000.0) {
			multiplier = 10000;
		}

		// one step away from zero for the ceiling of positive and the floor of negative values
		int step = 1;
		if (ceiling) {
			if (neg < 0) {
				step = -1;
			}
		} else {
			if (neg > 0) {
				step = -1;
			}
		}

		// Truncate to the leading digit, then step: 87 gives 90 as ceiling and 70 as floor, and 80
		// gives 90 as ceiling.
		if (valueInput > 1.0) {
			valueReturn = ( ((int) (valueInput / multiplier) ) 
					+ step ) * (multiplier);
		} else {

			// Values up to 1.0 work in hundredths: 0.37 as ceiling becomes 37, then (3 + 1) * 10 =
			// 40, which is 0.4; exactly 1.0 gives 2.0.
			double valueHundred = (int) (valueInput * 100);

			int multiplierMinorPrecision = 0;

			if (valueHundred >= 1.0
					&& valueHundred < 10.0) {
				multiplierMinorPrecision = 1;
			} else if (valueHundred >= 10.0
					&& valueHundred < 100.0) {
				multiplierMinorPrecision = 10;
			} else if ((valueHundred >= 100.0)
					&& (valueHundred < 1000.0)) {
				multiplierMinorPrecision = 100;
			} else {
				multiplierMinorPrecision = multiplier;
			}

			valueReturn = (int) (((int) (valueHundred / multiplierMinorPrecision) + step) * (multiplierMinorPrecision)) / 100.0;
		}

		// For example a ceiling of -87 becomes -70, because the negative case steps toward zero.
		if (neg < 0) {
			valueReturn = -1 * valueReturn;
		}

		return valueReturn;
	}
	
	/**
	 * Draws on the enclosing graph's canvas with its time scale.
	 */
	public class ShotDraw {
		public void drawShot (Shot shot) {
			float x = getCoordinateX(shot.getValue());
			 
			Paint p = new Paint();
			p.setColor(Color.rgb(0, 136, 0));
			p.setStrokeWidth(3.0f);
			// The line spans the box from its top edge to its bottom edge.
			canvas.drawLine(x, IkeGraph.drawSizes[1], x, IkeGraph.this.size_drawarea.y, p);
		}

		public void drawShots (List<Shot> shot) {
			for (Shot s : shot) {
				// timeDraw is overwritten with the raw time, so shots are placed by absolute time
				// and the Value is changed for later callers.
				s.getValue().setTimeDraw(s.getValue().getTime());
				drawShot(s);
			}
		}
		
	}	
	
	public class ChannelAbzug extends Channel {
		
		private float valueHundred;
		
		
		public ChannelAbzug(int index, int color, float width) {
			super(index, color, width);
		}
		
		public float getValueHundred() {
			return valueHundred;
		}

		public void setValueHundred(float valueHundred) {
			this.valueHundred = valueHundred;
		}

	}
	
	
	public class ChannelAbzugFilter extends ChannelAbzug {
		
		private List<Value> values = new ArrayList<Value>();
		
		public ChannelAbzugFilter(int index, int color, float width) {
			super(index, color, width);
		}
		
		public List<Value> getValues() {
			return values;
		}

		public void setValues(List<Value> values) {
			this.values = values;
		}

		/**
		 * Uses the second- and third-to-last entries, so the list needs at least three: times 100
		 * and 400 become 300 and 0.
		 */
		public void resetDraw(List<Value> values) {
			// get the last two values
			int max = values.size()-1;
			
			// Both times are read before either is written, so the difference uses the old values.
			long time2 = values.get(max-1).getTimeDraw();
			long time1 = values.get(max-2).getTimeDraw();
			
			// max-1 sets 0, other is difference
			values.get(max-1).setTimeDraw(0);
			values.get(max-2).setTimeDraw(time2-time1);
		}
		
	}	
	
	public class Channel {
		/**
		 * Selects which entry of Value.getValues() this channel draws.
		 */
		private int index;
		private int color;
		private float width;
		/**
		 * Set by init; the Left and Right methods read their ranges from it, so init must be
		 * called before them, while the canvas is still the enclosing graph's.
		 */
		private IkeGraph graph;
		private float valueZero;
		
		
		public Channel(int index, int color, float width) {
			super();
			this.width = width;
			this.index = index;
			this.color = color;
			
		}
		
		public void init(IkeGraph graph) {
			this.graph = graph;
		}
		
		/**
		 * Joins each neighbouring pair, so n samples give n - 1 segments.
		 */
		public void drawLineAll(List<Value> res, float yMax, float yMin, float width, int color) {
			for (int i=1;i<res.size();i++) {
				drawLine(res,yMax,yMin,i-1,i, width, color);
			}
			
		}
		
		
		/**
		 * Draws only the newest segment; fewer than two samples draw nothing.
		 */
		public void drawLine(List<Value> res, float yMax, float yMin, float width, int color) {
				drawLine(res,yMax,yMin,res.size()-2,res.size()-1, width, color);
		}
			
		
		
		public void drawLine(List<Value> res, float yMax, float yMin, int idx1, int idx2, float width, int color) {
			if (res.size()<2) return;
			drawLine(res.get(idx1),res.get(idx2),res.get(idx1).getValues()[index],res.get(idx2).getValues()[index],yMax,yMin,width,color);
		}
		
		
		public void drawLine(Value v1,
				Value v2, float y1, float y2, float yMax, float yMin, float width, int color) {
			// The RectF's corners serve as the two endpoints of the line.
			RectF r = IkeGraph.this.getRectangle(v1, v2,y1, y2, yMax, yMin);
    		
			 Paint p = new Paint();
		     p.setColor(color); 
		     
		     p.setStrokeWidth(width);
		     IkeGraph.this.canvas.drawLine(r.left, r.top, r.right, r.bottom, p);
		}
		

		public void drawLineLeft (List<Value> res) {
			drawLine(res,graph.yMax,graph.yMin,width,color);
		}
		
		/**
		 * Draws segments from idx1 up to and including the point at idx2.
		 */
		public void drawLineLeft (List<Value> res, int idx1, int idx2) {

			for (int i=idx1;i<idx2;i++) {
				drawLine(res,graph.yMax,graph.yMin,i,i+1,width,color);
			}
		}

		public void drawLineRight (List<Value> res) {
			drawLine(res,graph.yMaxRight,graph.yMinRight,width,color);
		}
		
		public void drawLineRightVector (List<Value> res) {
			if (res.size()<2) return;
			Value v1 = res.get(res.size()-2);
			Value v2 = res.get(res.size()-1);
			
			// Uses each Value's getVector() instead of a channel entry, scaled to the right-axis
			// range.
			drawLine(v1,v2,v1.getVector(),v2.getVector(),graph.yMaxRight,graph.yMinRight,width,color);
		}
		
		public void drawLineLeftAll (List<Value> res, float width, int color) {
			drawLineAll(res,graph.yMax,graph.yMin,width,color);
		}
		
		public void drawLineLeftAll (List<Value> res) {
			drawLineAll(res,graph.yMax,graph.yMin,width,color);
		}
		
		public void drawLineRightAll (List<Value> res) {
			drawLineAll(res,graph.yMaxRight,graph.yMinRight,width,color);
		}


		public float getValueZero() {
			return valueZero;
		}

		public void setValueZero(float valueZero) {
			this.valueZero = valueZero;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public float getWidth() {
			return width;
		}
	}

	/**
	 * Repaints the whole backup first, which erases earlier markers, then draws a red vertical
	 * line at sample idx and refreshes the view.
	 */
	public void drawMarker (List<Value> res, int idx) {
		
		float x = getCoordinateX(res.get(idx));
		Paint p = new Paint();
		p.setColor(Color.rgb(255, 0, 0));
		p.setStrokeWidth(3);
		p.setStyle(Paint.Style.STROKE);

		canvas.drawBitmap(backup, 0, 0, null);
		
		Path path = new Path ();
		
		// The path runs from pixel row 0 to 100 regardless of the box; close() only adds the
		// return stroke over the same line.
		path.moveTo(x, 0);
		path.lineTo(x, 100);
		path.close();
		canvas.drawPath(path, p);
		path.reset();
		
		 
		view.invalidate();
	}

	/**
	 * Copies charty into backup; setCharty must have been called so backup exists.
	 */
	public void createBackup() {
		
		Canvas c = new Canvas (backup);
		
		c.drawBitmap(charty, 0,0,null);
		
	    
	}
	
	/**
	 * The rectangle is rounded to whole pixels and that region of backup is painted over the
	 * canvas.
	 */
	public void copyFromBackup(RectF rect) {
		Rect r = new Rect ();
		rect.round(r);
		canvas.drawBitmap(backup, r, r, null);
	}
	
	public void invalidate() {
		view.invalidate();
	}
	

	
	public long getNanosecondsMax() {
		return nanosecondsMax;
	}

	/**
	 * Value units per pixel: range 0..120 over a 550-pixel box gives about 0.218.
	 */
	public float getFactorY(float y_max, float y_min) {
		return (y_max - y_min) / (size_drawarea.y - drawSizes[1]);
		
	}

	/**
	 * Nanoseconds per pixel: 5 s over 922 pixels gives about 5.42 million.
	 */
	public float getFactorX() {
		return (float) nanosecondsMax / (size_drawarea.x - drawSizes[0]);
	}

	public float getYMinRight () {
		return yMinRight;
	}
	
	
	
	public float getYMaxRight() {
		return yMaxRight;
	}

	/**
	 * Changes only the nanosecond span; getSecondsMax still reports the value given to create.
	 */
	public void setNanoSecondsMax(float seconds) {
		this.nanosecondsMax = (long)(seconds*1000000000f);
	}

	public float getSecondsMax() {
		return this.secondsMax;
	}

	/**
	 * Takes effect the next time draw_the_grid runs.
	 */
	public void setTimeShift(float timeShift) {
		this.timeShift = timeShift;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public void setCharty(Bitmap charty) {
		this.charty = charty;
		// backup starts blank at charty's size; createBackup fills it.
		backup = Bitmap.createBitmap(charty.getWidth(), this.charty.getHeight(), Bitmap.Config.ARGB_8888);
	}

	public float getMaxY() {
		return this.yMax;
	}

	public float getMinY() {
		return this.yMin;
	}
	


}
