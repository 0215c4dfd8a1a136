/*
 * Draws into IkeGraph's bitmap under Robolectric native graphics and reads pixels back. The first
 * test checks how a value range and a time span map to pixel rectangles inside the chart box, plus
 * the box colours. The second plots a list of number strings with plot_array_list and looks for
 * the marker of the last sample. The third checks how get_ceiling_or_floor widens axis limits.
 */
package com.cynelin.biathlon.graphical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.cynelin.biathlon.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IkeGraphTest {

    /**
     * Only timeDraw is set, since getRectangle reads the horizontal position from it.
     */
    private static Value at(long timeDraw) {
        Value value = new Value();
        value.setTimeDraw(timeDraw);
        return value;
    }

    @Test
    public void gridBoxAndScaleMapValuesToPixels() {
        IkeGraph graph = new IkeGraph();
        // create sets up the chart for a 1000 × 450 bitmap, and quicky_XY returns the bitmap drawn
        // into.
        Bitmap chart = graph.quicky_XY(graph.create(null, 1000, 450, 5, 100, 0, 500, -500));

        // Values 75 and 25 land at y 125 and 325, which is 200 px for 50 units, 4 px per unit; so
        // 100 sits at y 25 and 0 at y 425.
        RectF line = graph.getRectangle(at(0), at(2_500_000_000L), 75, 25, 100, 0);
        float left = line.left;
        assertEquals(125f, line.top, 0.01f);
        assertEquals(325f, line.bottom, 0.01f);
        // 2.5 of 5 s lands in the middle of the box, which ends 16 px before the right edge
        assertEquals((1000 - 16 - left) / 2, line.right - left, 0.5f);

        // x 2 is left of the box, in the black margin.
        assertEquals(Color.BLACK, chart.getPixel(2, 200));
        // white box, a green band from 60 to 80 and a red one from 80 to 100
        assertEquals(Color.WHITE, chart.getPixel((int) left + 10, 305));
        assertEquals(Color.rgb(155, 255, 155), chart.getPixel((int) left + 10, 145));
        assertEquals(Color.rgb(255, 155, 155), chart.getPixel((int) left + 10, 40));
        // The time axis spans 5 s, stored as nanoseconds.
        assertEquals(5_000_000_000L, graph.getNanosecondsMax());
    }

    @Test
    public void plotsListsOfNumbersIntoTheBox() {
        IkeGraph graph = new IkeGraph();
        Bitmap chart = graph.quicky_XY(graph.create(null, 400, 300, 5, 100, 0, 500, -500));
        Vector<String[]> axis = new Vector<>();
        // The third and fourth entries, 57 and -5, set the value range, which plot_array_list
        // widens to 60 and -6.
        axis.add(new String[]{"", "", "57", "-5"});
        Vector<String> values = new Vector<>();
        values.add("10");
        values.add("NaN");
        values.add("30");
        values.add("20");
        // The "NaN" entry does not make the plot fail; only the non-numeric value below does.
        assertTrue(IkeGraph.plot_array_list(graph.getCanvas(), values, axis, "", 0));
        // the last sample, 20 in the range -6 to 60, is marked 3/4 across the box
        int[] box = IkeGraph.drawSizes;
        // The 4th of 4 samples is at 3 of 4 steps across, and 20 in a range of 66 from 60 down
        // sits 40/66 of the box height below the top.
        int x = (int) (3 * (box[2] / 4.0)) + box[0];
        int y = (int) ((60 - 20) * (box[3] / 66.0)) + box[1];
        boolean marked = false;
        for (int dx = -2; dx <= 2; dx++) {
            // Searches 2 px either side, 2 px above the point, for a green marker pixel.
            int pixel = chart.getPixel(x + dx, y - 2);
            marked |= Color.green(pixel) == 255 && Color.red(pixel) < 255;
        }
        assertTrue(marked);

        values.set(2, "thirty");
        // A non-numeric entry, and also an empty list, make plot_array_list return false.
        assertFalse(IkeGraph.plot_array_list(graph.getCanvas(), values, axis, "", 0));
        assertFalse(IkeGraph.plot_array_list(graph.getCanvas(), new Vector<String>(), axis, "", 0));
    }

    @Test
    public void axisLimitsMoveAFullStepOutward() {
        // The value is cut toward zero to a multiple of a power of ten below it and then moved one
        // step outward: 57 → 50 ± 10, 512 → 500 + 100, 0.57 → 0.5 + 0.1, and 60 → 60 + 10 because
        // it is already a multiple.
        assertEquals(60.0, IkeGraph.get_ceiling_or_floor(57, true), 1e-9);
        assertEquals(40.0, IkeGraph.get_ceiling_or_floor(57, false), 1e-9);
        assertEquals(-60.0, IkeGraph.get_ceiling_or_floor(-57, false), 1e-9);
        assertEquals(-40.0, IkeGraph.get_ceiling_or_floor(-57, true), 1e-9);
        assertEquals(70.0, IkeGraph.get_ceiling_or_floor(60, true), 1e-9);
        assertEquals(600.0, IkeGraph.get_ceiling_or_floor(512, true), 1e-9);
        assertEquals(0.6, IkeGraph.get_ceiling_or_floor(0.57, true), 1e-9);
        assertEquals(0.0, IkeGraph.get_ceiling_or_floor(0, true), 1e-9);
    }
}
