/*
 * Runs one GET, one POST, one download and one upload against the base URL in args[0], and prints
 * each reply. The upload sends the file that the download just wrote, so the upload step depends
 * on the download having succeeded.
 */
import PelvoLia.NetworkManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/** Does each job once against the back end at the URL given, and prints what comes back. */
public class Example {
    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException before any request is made.
        String url = args[0];
        NetworkManager manager = NetworkManager.getDefault();
        Hashtable<String, String> pairs = new Hashtable<>();
        pairs.put("colour", "blue");
        pairs.put("size", "2");
        System.out.println("GET: " + manager.sendGetForJson(url + "/items", pairs, false));
        System.out.println("POST: " + manager.sendPostForJson(url + "/items", pairs, false));
        File file = new File("target/example-download.json");
        manager.downloadFile(url + "/files/report", file.getPath());
        System.out.println("Downloaded: " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Hashtable<String, String> field = new Hashtable<>();
        field.put("note", "example");
        System.out.println("Upload: " + manager.uploadFileForJson(url + "/upload", file, field));
    }
}
