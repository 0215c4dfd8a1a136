/*
 * Builds a JSON request from the report options and the chosen files, posts it over HTTPS on a
 * background thread and shows the returned PDF. uploadReport reads the preferences and files on
 * the calling thread. requestReport then does the network and file work, and the result goes back
 * to the UI thread to dismiss the progress dialog and either open the report or show an error.
 * getSSLContext makes connections trust only the certificate in the assets.
 */
package com.cynelin.biathlon.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import com.cynelin.biathlon.FilePdf;
import com.cynelin.biathlon.OptionsPdf;
import com.cynelin.biathlon.R;
import com.cynelin.biathlon.data.MeasureFile;
import com.cynelin.biathlon.update.Update;
import com.cynelin.biathlon.zip.GZIPCompression;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the report service for the PDF report of saved measurements.
 */
public class Upload {

    /**
     * A TLS context that trusts the report service's certificate, which ships in the assets.
     */
    public static SSLContext getSSLContext(AssetManager assetManager) throws IOException, GeneralSecurityException {
        // load(null, null) creates an empty key store, so the bundled certificate is its only
        // entry.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (InputStream certificate = assetManager.open("server.crt")) {
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(certificate));
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The trust managers accept only server chains that lead to that certificate; the null key
        // managers mean no client certificate is sent.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Sends the files with the report options of the database settings, off the UI thread, and
     * opens the PDF that comes back.
     */
    public static void uploadReport(final Activity activity, List<FilePdf> files) throws IOException, JSONException {
        // Without a connection nothing is sent and no dialog appears.
        if (!Update.isConnectingToInternet(activity)) {
            Toast.makeText(activity, R.string.report_internet_error, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        OptionsPdf options = new OptionsPdf();
        options.setTeamCode(prefs.getString("report_team", "GER"));
        // Finds the team code's position and takes the caption at the same position, so both
        // arrays must list teams in the same order. For example, if "GER" is third in
        // listTeamsCode, the caption is the third entry of listTeams.
        int team = Arrays.asList(activity.getResources().getStringArray(R.array.listTeamsCode)).indexOf(options.getTeamCode());
        options.setTeamCaption(activity.getResources().getStringArray(R.array.listTeams)[team]);
        options.setLanguageCode(prefs.getString("app_language", "DE"));

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray filesJson = new JSONArray();
        for (FilePdf file : files) {
            // Each file is read whole into memory and then gzipped. Base64 with NO_WRAP keeps the
            // encoded text free of line breaks.
            byte[] data = Files.readAllBytes(new File(file.getFile().getFilepath()).toPath());
            filesJson.put(new JSONObject()
                    .put("firstname", file.getUser().getFirstname())
                    .put("lastname", file.getUser().getLastname())
                    .put("filename", file.getFile().getFilename())
                    .put("description", file.getFile().getDescription())
                    .put("savedate", dateFormat.format(file.getFile().getSavedate()))
                    .put("data", Base64.encodeToString(GZIPCompression.compress(data), Base64.NO_WRAP)));
        }
        JSONObject request = new JSONObject();
        // Jackson writes the options to a JSON string, and parsing that string again nests them as
        // an object rather than as a quoted string.
        request.put("options", new JSONObject(new ObjectMapper().writeValueAsString(options)));
        request.put("files", filesJson);
        final MyTaskParams params = new MyTaskParams();
        params.setString(request.toString());

        final ProgressDialog dialog = ProgressDialog.show(activity,
                activity.getString(R.string.report_generation_caption1), activity.getString(R.string.report_generation_caption2));
        // Network access is not allowed on Android's main thread, so the request runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File pdf = null;
                try {
                    pdf = requestReport(activity, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final File report = pdf;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (report == null) {
                            Toast.makeText(activity, R.string.report_error_1, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // FileProvider.getUriForFile throws IllegalArgumentException when none of
                        // the provider's configured paths covers the reports folder.
                        Uri uri = FileProvider.getUriForFile(activity, "com.cynelin.biathlon.fileprovider", report);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        // Lets the viewing app read the content URI without access to the app's
                        // private files.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /**
     * Posts the request and writes the PDF of the answer into the app's reports folder; returns
     * null when the service does not answer with a report.
     */
    private static File requestReport(Activity activity, MyTaskParams params) throws IOException, GeneralSecurityException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(Login.Server + "/rest/biathlonservice/report/").openConnection();
        con.setSSLSocketFactory(getSSLContext(activity.getAssets()).getSocketFactory());
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/pdf");
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(params.getString().getBytes("UTF-8"));
        }
        // Any status other than 200 counts as no report.
        if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            return null;
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (InputStream is = con.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Copies the answer in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = is.read(buffer)) > 0; ) {
                pdf.write(buffer, 0, n);
            }
        }
        File dir = new File(activity.getFilesDir(), "reports");
        // The result is ignored because an existing folder is fine.
        dir.mkdirs();
        // The file name is the formatted current time, so a report made with the same formatted
        // time replaces the earlier file.
        File report = new File(dir, MeasureFile.getDateFormatFile().format(new Date()) + ".pdf");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(pdf.toByteArray());
        }
        return report;
    }
}
