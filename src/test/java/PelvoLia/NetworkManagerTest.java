/*
 * Tests NetworkManager against an in-process HTTP server started fresh for each test. The handler
 * stores the last request's headers, raw query and body in fields, and answers with whatever
 * status and reply the test has set. Each test sets those, calls the manager, then asserts on what
 * was captured.
 */
package PelvoLia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetworkManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final NetworkManager manager = NetworkManager.getDefault();
    /**
     * The array holds a zero byte, 255, CR, LF, two '-' bytes and 127, so any text decoding or
     * line handling of the file would alter it.
     */
    private final byte[] binary = {0, 1, (byte) 255, 13, 10, 45, 45, 127};
    private HttpServer server;
    private String url;
    /**
     * These are volatile because the handler writes them on a server thread while the test thread
     * reads them.
     */
    private volatile Headers headers;
    private volatile String query;
    private volatile byte[] body;
    private volatile int status = 200;
    /**
     * The embedded newline shows how replies are split: sendPost returns the lines joined, while
     * uploadFile returns them as separate list entries.
     */
    private volatile byte[] reply = "{\"ok\":\ntrue}".getBytes(StandardCharsets.UTF_8);

    /** A server on 127.0.0.1 that keeps what it received and answers with status and reply. */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back when building
        // url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            query = exchange.getRequestURI().getRawQuery();
            body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Hashtable<String, String> table(String... pairs) {
        Hashtable<String, String> table = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }

    private static Set<String> pairs(String text) {
        // The pairs are compared as sets because the order in which a Hashtable yields its pairs
        // is not fixed.
        return new HashSet<>(Arrays.asList(text.split("&")));
    }

    private File binaryFile() throws IOException {
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), binary);
        return file;
    }

    @Test
    public void postSendsFormAndReturnsJson() throws Exception {
        assertTrue(manager.sendPostForJson(url, table("a", "1", "b", "x y"), false).getBoolean("ok"));
        assertEquals("Mozilla/5.0", headers.getFirst("User-agent"));
        assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The space in "x y" must arrive form-encoded as a plus sign.
        assertEquals(pairs("a=1&b=x+y"), pairs(new String(body, StandardCharsets.UTF_8)));
    }

    @Test
    public void nullTablePostsEmptyFormAndReplyLinesAreJoined() throws Exception {
        assertEquals("{\"ok\":true}", manager.sendPost(url, null, false));
        assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals(0, body.length);
    }

    @Test
    public void getSendsPairsInQueryAndReturnsJson() throws Exception {
        assertTrue(manager.sendGetForJson(url + "get?x=1", table("y", "2"), false).getBoolean("ok"));
        assertEquals(pairs("x=1&y=2"), pairs(query));
        manager.sendGet(url, table("a", "1", "b", "x y&c=3"), false);
        // An ampersand and an equals sign inside a value are percent-encoded, so they do not start
        // a new pair.
        assertEquals(pairs("a=1&b=x+y%26c%3D3"), pairs(query));
        manager.sendGet(url + "get?x=1", null, false);
        // With a null table the existing query is kept and a trailing ampersand is left.
        assertEquals("x=1&", query);
    }

    @Test
    public void downloadReplacesFileWithExactBytes() throws Exception {
        reply = binary;
        File file = folder.newFile("old.bin");
        // The file is filled with a hundred zero bytes, more than the reply holds, so a download
        // that overwrote in place without truncating would leave extra bytes and fail the
        // comparison.
        Files.write(file.toPath(), new byte[100]);
        manager.downloadFile(url, file.getPath());
        assertArrayEquals(binary, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void uploadSendsHeadersFieldsAndFile() throws Exception {
        File file = binaryFile();
        Hashtable<String, String> fields = table("a", "1", "b", "2");
        assertEquals(Arrays.asList("{\"ok\":", "true}"), manager.uploadFile(url, file, fields, table("X-Token", "t1")));
        assertEquals("Mozilla/5.0", headers.getFirst("User-agent"));
        assertEquals("t1", headers.getFirst("X-Token"));
        assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        // ISO-8859-1 maps each byte to one char, so the indexes and the binary match below are
        // exact.
        String sent = new String(body, StandardCharsets.ISO_8859_1);
        int a = sent.indexOf("name=\"a\"\r\n"), b = sent.indexOf("name=\"b\"\r\n");
        int filePart = sent.indexOf("name=\"file\"; filename=\"data.bin\"\r\n");
        assertTrue(a > 0 && b > 0 && a < filePart && b < filePart);
        // The file bytes must sit between the blank line after the part headers and the CRLF
        // before the next delimiter.
        assertTrue(sent.indexOf("\r\n\r\n" + new String(binary, StandardCharsets.ISO_8859_1) + "\r\n--") > filePart);
        assertTrue(manager.uploadFileForJson(url, file, fields).getBoolean("ok"));
    }

    @Test
    public void nonJsonRepliesAndRefusedUploadThrow() throws Exception {
        File file = binaryFile();
        // The reply is a JSON array, not an object, so each ForJson call must fail parsing.
        reply = "[1]".getBytes(StandardCharsets.UTF_8);
        assertThrows(JSONException.class, () -> manager.sendPostForJson(url, null, false));
        assertThrows(JSONException.class, () -> manager.sendGetForJson(url, table(), false));
        assertThrows(JSONException.class, () -> manager.uploadFileForJson(url, file));
        status = 500;
        assertThrows(IOException.class, () -> manager.uploadFile(url, file));
    }
}
