/*
 * The constructor opens the connection and sets its method and Content-Type. Header, field and
 * file calls may then come in any order, and each part is appended to the buffer. finish() must
 * come last, as it writes the buffer, reads the reply and disconnects.
 */
package PelvoLia;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data POST. The body is kept in memory until finish(), so nothing connects
 * before the headers are set and every header goes out with the request.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    /**
     * There is one boundary per instance, shared by the Content-Type header and every delimiter
     * written into the body.
     */
    private final String boundary = "----PelvoLia" + System.currentTimeMillis();
    private final HttpURLConnection httpConn;
    private final String charset;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * This works only before finish(): once getOutputStream has connected, HttpURLConnection
     * refuses new request properties with IllegalStateException.
     */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // A file extension the JDK does not recognise gives null, so such parts go out as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_FEED + LINE_FEED);
        // The file bytes bypass the charset, so binary content is sent byte for byte.
        body.write(Files.readAllBytes(uploadFile.toPath()));
        write(LINE_FEED);
    }

    /**
     * Ends the body, sends the request and returns the response as a list of lines. A refused
     * status throws IOException.
     */
    public List<String> finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        try (OutputStream out = httpConn.getOutputStream()) {
            body.writeTo(out);
        }
        List<String> response = new ArrayList<>();
        // For an error status getInputStream throws IOException, and the finally block still
        // disconnects. readLine drops line endings, so a reply containing a newline comes back as
        // two entries.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
        } finally {
            httpConn.disconnect();
        }
        return response;
    }

    private void write(String text) throws IOException {
        // An unknown charset name fails here with UnsupportedEncodingException at the first part
        // written.
        body.write(text.getBytes(charset));
    }
}
