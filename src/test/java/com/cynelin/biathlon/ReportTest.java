/*
 * Exercises the report feature end to end under Robolectric. Before each test a
 * ReportServerStandIn is started and Login.Server is pointed at its address, and an athlete with
 * two saved recordings is created; after each test the server is stopped. A report is triggered
 * from the file list or the review screen, and awaitReport waits for the app to open the returned
 * PDF, then reads its text with PDFBox. Other tests cover a missing network, a stopped server and
 * the update check against the same server.
 */
package com.cynelin.biathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cynelin.biathlon.data.OpenFileActivity;
import com.cynelin.biathlon.server.Login;
import com.cynelin.biathlon.stubs.ReportServerStandIn;
import com.cynelin.biathlon.stubs.SensorStandIn;
import com.cynelin.biathlon.update.Update;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReportTest {

    /**
     * Stopped after every test; two tests stop it earlier so that the request or version check
     * finds nothing listening.
     */
    private ReportServerStandIn server;
    private Context context;
    private User athlete;
    /**
     * Saved in setup with the descriptions "prone" and "standing", which the tests use to tell the
     * two rows and reports apart.
     */
    private FileBiathlon prone;
    private FileBiathlon standing;

    @Before
    public void startTheReportService() throws Exception {
        // FileProvider keeps the roots of the first app it served; each test is a new app here
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible here and get(null) below.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Created before Login.Server is set, because the app reads the server address from that
        // static field.
        server = new ReportServerStandIn(0, "2.5.1");
        Login.Server = server.getAddress();
        context = RuntimeEnvironment.getApplication();
        // The umlaut in the first name checks that non-ASCII text survives into the PDF.
        athlete = Recordings.athlete(context, "Jörg", "Maier");
        prone = Recordings.save(context, athlete, "prone");
        standing = Recordings.save(context, athlete, "standing");
    }

    @After
    public void stopTheReportService() {
        server.stop();
    }

    /** Waits for the report to come back and returns the text of the PDF that the app opens. */
    private String awaitReport(Activity activity) throws Exception {
        // Allows 20 s in total; polling every 20 ms gives about 1000 rounds before the assertion
        // fails with "no report".
        long deadline = System.currentTimeMillis() + 20000;
        Intent view;
        // getNextStartedActivity removes the intent from the queue, so it stays null until the app
        // has started a viewer for the finished report.
        while ((view = shadowOf(activity).getNextStartedActivity()) == null) {
            assertTrue("no report", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Idling the main looper runs the callbacks the app posted there, including the one
            // that starts the viewer once the response has arrived.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.cynelin.biathlon.fileprovider", view.getData().getAuthority());
        // The PDF is found by the URI's last path segment inside filesDir/reports, so the
        // provider's URI must end in the plain file name.
        File pdf = new File(new File(context.getFilesDir(), "reports"), view.getData().getLastPathSegment());
        try (PDDocument document = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void reportsTheCheckedMeasurements() throws Exception {
        OpenFileActivity activity = Recordings.openFiles();
        ListView files = activity.findViewById(R.id.listViewFiles);
        ((CheckBox) files.getChildAt(0).findViewById(R.id.checkBox)).setChecked(true);
        ((CheckBox) files.getChildAt(1).findViewById(R.id.checkBox)).setChecked(true);
        // Both checked rows go into one request, so one PDF must mention both descriptions.
        activity.findViewById(R.id.BtnDatabaseReport).performClick();

        String report = awaitReport(activity);
        assertTrue(report, report.contains("Team: Deutschland (GER)"));
        assertTrue(report, report.contains("Language: DE"));
        // The athlete appears last name first, followed by the file name of the prone recording.
        assertTrue(report, report.contains("Maier Jörg: " + prone.getFilename()));
        assertTrue(report, report.contains("Description: prone"));
        assertTrue(report, report.contains("Description: standing"));
        // 500 samples 10 ms apart span 499 × 10 ms = 4.99 s.
        assertTrue(report, report.contains("Samples: 500, duration: 4.99 s, shots: 1"));
    }

    @Test
    public void moreFilesThanTheScreenHoldsFollowTheOptionAndReportTheCheckedOne() throws Exception {
        // Together with the two files from setup this makes 14 rows, more than the list shows at
        // once.
        for (int i = 0; i < 12; i++) {
            Recordings.save(context, athlete, "series " + i);
        }
        OpenFileActivity activity = Recordings.openFiles();
        ListView files = activity.findViewById(R.id.listViewFiles);
        // 13 is the last index of the 14 rows, so the list scrolls to its end.
        files.setSelection(13);
        shadowOf(Looper.getMainLooper()).idle();
        // The file shown in the last visible row is the one whose box gets checked, and the report
        // must name it.
        FileBiathlon checked = (FileBiathlon) files.getItemAtPosition(files.getLastVisiblePosition());
        View row = files.getChildAt(files.getChildCount() - 1);
        // The row that scrolled in is expected to show no delete button.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.BtnDeleteFile).getVisibility());
        ((CheckBox) row.findViewById(R.id.checkBox)).setChecked(true);
        // the checked row's view goes to another file on the way back
        files.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling back recycles the checked row's view for another file; the checked state must
        // follow the file, not the view.
        files.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.BtnDatabaseReport).performClick();

        String report = awaitReport(activity);
        // Splitting on "Description: " yields two parts exactly when the text occurs once, as in
        // "…Description: x" giving ["…", "x"].
        assertEquals(report, 2, report.split("Description: ").length);
        assertTrue(report, report.contains("Description: " + checked.getDescription()));
    }

    @Test
    public void reportsOneRowAndTheReviewedFile() throws Exception {
        OpenFileActivity activity = Recordings.openFiles();
        ListView files = activity.findViewById(R.id.listViewFiles);
        // The list order is not fixed by the test, so the prone row is found by its description.
        int row = "prone".equals(((FileBiathlon) files.getItemAtPosition(0)).getDescription()) ? 0 : 1;
        files.getChildAt(row).findViewById(R.id.BtnReport).performClick();
        String report = awaitReport(activity);
        assertTrue(report, report.contains("Description: prone"));
        assertFalse(report, report.contains("Description: standing"));

        // A SensorStandIn is created before the review screen is built, as ReviewTest does.
        new SensorStandIn(RuntimeEnvironment.getApplication());
        // The review screen takes the full path and the short file name of the standing recording
        // as extras.
        Intent intent = new Intent(context, DeviceServicesActivityIke.class)
                .putExtra("fileName", standing.getFilepath()).putExtra("shortFileName", standing.getFilename());
        DeviceServicesActivityIke review = Robolectric.buildActivity(DeviceServicesActivityIke.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        review.findViewById(R.id.buttonMeasureReport).performClick();
        report = awaitReport(review);
        assertTrue(report, report.contains("Description: standing"));
        // The report date is the file's save date formatted down to minutes.
        assertTrue(report, report.contains("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(standing.getSavedate())));
    }

    @Test
    public void withoutANetworkNothingIsSent() throws Exception {
        // Without active network info the app sees no connection and must refuse before sending.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OpenFileActivity activity = Recordings.openFiles();
        ((ListView) activity.findViewById(R.id.listViewFiles)).getChildAt(0).findViewById(R.id.BtnReport).performClick();
        // The toast appears right after the click, so no waiting is needed, and neither a reports
        // folder nor a viewer may appear.
        assertEquals(context.getString(R.string.report_internet_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(context.getFilesDir(), "reports").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedRequestSaysSo() throws Exception {
        // With the server stopped before the click, the request fails; the error toast arrives
        // from background work, so it is polled for like a report.
        server.stop();
        OpenFileActivity activity = Recordings.openFiles();
        ((ListView) activity.findViewById(R.id.listViewFiles)).getChildAt(0).findViewById(R.id.BtnReport).performClick();
        long deadline = System.currentTimeMillis() + 20000;
        while (!context.getString(R.string.report_error_1).equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no message", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateCheckNamesTheServicesVersion() throws Exception {
        // Robolectric's default network counts as connected.
        assertTrue(Update.isConnectingToInternet(context));
        assertEquals("2.5.1", Update.getAppVersion(context.getAssets()).getString());
        server.stop();
        // Once the server is down the version lookup yields null instead of a version object.
        assertNull(Update.getAppVersion(context.getAssets()));
    }
}
