/*
 * Stand-in of the report service, a server that can't be had here: an HTTPS server on this machine
 * with a self-signed certificate for localhost (stubs/report-server.p12, whose public part the app
 * ships as assets/server.crt). It answers the two endpoints the app calls:
 * - POST /rest/biathlonservice/report/: decodes each measurement it is sent back to its SaveObject
 *   and answers a PDF (written with Apache PDFBox) with the team and, for each file, the athlete,
 *   file name, date, description, number of samples, duration and number of shots;
 * - POST /rest/biathlonservice/version/: answers {"version": ...} with the version it was started with.
 * Start it with: mvn test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.cynelin.biathlon.stubs.ReportServerStandIn [-Dreport.port=8443 -Dreport.version=1.0]
 */
package com.cynelin.biathlon.stubs;

import com.cynelin.biathlon.SaveObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReportServerStandIn {

    private static final char[] PASSWORD = "biathlon".toCharArray();

    private final HttpsServer server;
    private final String version;

    public ReportServerStandIn(int port, String version) throws Exception {
        this.version = version;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/report-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rest/biathlonservice/report/", handler(this::report));
        server.createContext("/rest/biathlonservice/version/", handler(body -> new ObjectMapper()
                .writeValueAsBytes(java.util.Map.of("version", this.version))));
        server.start();
    }

    /** The address the app's Login.Server takes. */
    public String getAddress() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    interface Endpoint {
        byte[] answer(byte[] request) throws Exception;
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            byte[] answer;
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                answer = endpoint.answer(in.readAllBytes());
            } catch (Exception e) {
                status = 400;
                answer = String.valueOf(e).getBytes("UTF-8");
            }
            reply(exchange, status, answer);
        };
    }

    private static void reply(HttpExchange exchange, int status, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] report(byte[] body) throws Exception {
        JsonNode request = new ObjectMapper().readTree(body);
        JsonNode options = request.get("options");
        List<String> lines = new ArrayList<>();
        lines.add("Biathlon report");
        lines.add("Team: " + options.get("teamCaption").asText() + " (" + options.get("teamCode").asText() + ")");
        lines.add("Language: " + options.get("languageCode").asText());
        for (JsonNode file : request.get("files")) {
            SaveObject measurement = decode(file.get("data").asText());
            int samples = measurement.getValues().size();
            long nanos = measurement.getValues().get(samples - 1).getTime() - measurement.getValues().get(0).getTime();
            lines.add("");
            lines.add(file.get("lastname").asText() + " " + file.get("firstname").asText() + ": " + file.get("filename").asText());
            lines.add("Date: " + file.get("savedate").asText());
            lines.add("Description: " + file.get("description").asText());
            lines.add(String.format(Locale.ROOT, "Samples: %d, duration: %.2f s, shots: %d",
                    samples, nanos / 1e9, measurement.getShots().size()));
        }
        return pdf(lines);
    }

    private static SaveObject decode(String data) throws Exception {
        byte[] compressed = Base64.getDecoder().decode(data);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
            return (SaveObject) in.readObject();
        }
    }

    private static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.setLeading(15);
                text.newLineAtOffset(50, 740);
                for (String line : lines) {
                    text.showText(line);
                    text.newLine();
                }
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        ReportServerStandIn server = new ReportServerStandIn(Integer.getInteger("report.port", 8443),
                System.getProperty("report.version", "1.0"));
        System.out.println("Report service stand-in at " + server.getAddress());
    }
}
