/*
 * Checks network state and asks the app's server for a version string. getAppVersion POSTs a small
 * JSON body over HTTPS, using the SSL context that Upload builds from the assets. It gathers the
 * reply, parses it with Jackson into a map, and wraps its "version" entry in a MyTaskParams. Any
 * exception on the way yields null instead.
 */
package com.cynelin.biathlon.update;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cynelin.biathlon.server.Login;
import com.cynelin.biathlon.server.MyTaskParams;
import com.cynelin.biathlon.server.Upload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    public static boolean isConnectingToInternet(Context context) {

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Returns true only when an active network exists and is connected or connecting. With no
        // active network, info is null and the result is false.
        if (info != null) if (info.isConnectedOrConnecting()) return true;
        return false;

    }

    /**
     * The checked exceptions in the signature are all caught by the outer catch below, so callers
     * only ever see a result or null.
     */
    public static MyTaskParams getAppVersion(AssetManager assetmanager) throws IOException, JSONException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        StringBuilder sb = new StringBuilder();
        try {

            SSLContext sslcontext = Upload.getSSLContext(assetmanager);

            URL url = new URL(Login.Server + "/rest/biathlonservice/version/");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setSSLSocketFactory(sslcontext.getSocketFactory());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");
            // Both the connect and the read wait are capped at 3000 ms.
            con.setConnectTimeout( 3000 );
            con.setReadTimeout( 3000 );
            JSONObject cred = new JSONObject();
            String b = "AAAA";
            HashMap<String,Integer> data = new HashMap<>();
            data.put(b,1);
            // The body is an object whose "options" key holds a one-entry map from b to 1.
            cred.put("options",data );
            String data_out = cred.toString();
            OutputStream os = con.getOutputStream();
            os.write(data_out.getBytes());
            os.flush();

            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));

                System.out.println("Output from Server .... \n");

                String line = "";

                // Lines are appended with no separator. This suits a JSON reply, whose line breaks
                // carry no meaning.
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                    sb.append(line);
                }
            } catch (IOException e) {
                // On a read failure, the response code is fetched and discarded. sb is then empty
                // or partial, so the parse below throws and the method returns null.
                if(con instanceof HttpURLConnection) {
                    con.getResponseCode();
                }
            }


            con.disconnect();
            ObjectMapper objectMapper = new ObjectMapper();


            // The anonymous subclass keeps the generic map type at runtime, which Jackson needs to
            // build a HashMap<String, Object>.
            TypeReference<HashMap<String, Object>> typeRef
                    = new TypeReference<HashMap<String, Object>>() {
            };


            HashMap<String, Object> hashmap
                    = objectMapper.readValue(sb.toString(), typeRef);

            // If the reply lacks "version", get returns null and toString throws. That exception
            // is caught below, giving null.
            String version = hashmap.get("version").toString();

            MyTaskParams mytaskparams = new MyTaskParams();
            mytaskparams.setString(version);
            return mytaskparams;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception.
        return null;
    }

}
