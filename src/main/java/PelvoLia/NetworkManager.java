/*
 * Sends HTTP requests and handles files through one shared instance, which getDefault creates on
 * first use. POST sends the pairs as a form body and GET sends them in the query string, both
 * through Apache HttpClient. Each reads the whole response body into one string, and the JSON
 * variants parse that string as an object. downloadFile copies a URL's stream into a local file.
 * uploadFile passes header fields, then form fields, then a file part to MultipartUtility and
 * returns the lines that finish gives back.
 */
package PelvoLia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NetworkManager {

    /**
     * Stays null until the first getDefault call, which stores the instance that every later call
     * returns.
     */
    private static NetworkManager mInstance = null;
    private final String USER_AGENT = "Mozilla/5.0";

    public static NetworkManager getDefault() {
        if (mInstance == null) {
            mInstance = new NetworkManager();
        }
        return mInstance;
    }


    /**
     * Throws on I/O failure, and any status code is read and returned like a success. A null or
     * empty param still sends a form entity with an empty body. With log set, the request is
     * printed only after it has been executed.
     */
    public String sendPost(String url, Hashtable<String, String> param, boolean log) throws Exception{
        DefaultHttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        post.setHeader("User-agent", USER_AGENT);
        List<NameValuePair> urlParam = new ArrayList<>();
        if(param!=null&&!param.isEmpty()){
            for (Map.Entry<String, String> entry : param.entrySet()) {
                urlParam.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        // UrlEncodedFormEntity percent-encodes the pairs, so a value "a b" is sent as "a+b".
        post.setEntity(new UrlEncodedFormEntity(urlParam));
        HttpResponse response = client.execute(post);
        if(log) {
            System.out.println("\n Sending Post Request to url: " + url);
            System.out.println("Post Parameters: " + urlParam);
            System.out.println("Response Code: " + response.getStatusLine().getStatusCode());
        }
        // readLine strips line terminators and the loop adds no separator, so a body of "a\nb"
        // comes back as "ab".
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        // The body is read in full before the client is closed, because the reader draws on that
        // client's connection.
        client.close();
        if(log) {
            System.out.println("\n Response: \n " + result.toString());
        }
        return result.toString();
    }

    /**
     * Throws JSONException when the body is not a JSON object, for example when it is a JSON
     * array.
     */
    public JSONObject sendPostForJson(String url, Hashtable<String, String> param, boolean log) throws Exception{
        return new JSONObject(sendPost(url, param, log));
    }

    public String sendGet(String url, Hashtable<String, String> param, boolean log) throws Exception {
        // A URL that already has a query keeps it, and the new pairs are appended after it with "&".
        if(!url.contains("?")){
            url += "?";
        } else if(!url.endsWith("?")&&!url.endsWith("&")){
            url += "&";
        }
        // An empty map adds nothing here. Hashtable permits no null keys or values, so encode
        // always receives non-null strings.
        if(param!=null){
            for (Map.Entry<String, String> entry : param.entrySet()) {
                // Hashtable iteration order is not specified, so the order of the pairs in the URL
                // can differ from the order in which they were put.
                url += URLEncoder.encode(entry.getKey(), "UTF-8")+"="+URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
            }
        }
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        get.setHeader("User-agent", USER_AGENT);
        HttpResponse response = client.execute(get);
        if(log) {
            System.out.println("\n Sending Get Request to url: " + url);
            System.out.println("Response Code: " + response.getStatusLine().getStatusCode());
        }
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuffer result = new StringBuffer();
        String line = "";
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        client.close();
        if(log) {
            System.out.println("\n Response: \n " + result.toString());
        }
        return result.toString();
    }

    public JSONObject sendGetForJson(String url, Hashtable<String, String> param, boolean log) throws Exception{
        return new JSONObject(sendGet(url, param, log));
    }

    /**
     * Copies one byte per read and write call, relying on the buffered streams to batch the I/O.
     * FileOutputStream replaces any existing file at path. The output stream closes before the
     * input stream.
     */
    public void downloadFile(String url, String path) throws Exception{
        URL fileUrl = new URL(url);
        URLConnection con = fileUrl.openConnection();
        File file = new File(path);
        try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) {

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                int b;
                while ((b = bis.read()) != -1) {
                    bos.write(b);
                }
                bos.flush();
                System.out.println("File Downloading Completed.");
            }
        }
    }

    /**
     * Header fields go in before any form field or file part. A caller's "User-agent" entry is
     * added after the default one.
     */
    public List<String> uploadFile(String url, File file, Hashtable<String, String> param, Hashtable<String, String> headers) throws IOException {
        String charset = "UTF-8";
        MultipartUtility multipart = new MultipartUtility(url, charset);

        multipart.addHeaderField("User-agent", USER_AGENT);

        if(headers!=null&&!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                multipart.addHeaderField(entry.getKey(), entry.getValue());
            }
        }

        if(param!=null&&!param.isEmpty()){
            for (Map.Entry<String, String> entry : param.entrySet()) {
                multipart.addFormField(entry.getKey(), entry.getValue());
            }
        }

        // The part name is always "file", whatever the name of the file on disk.
        multipart.addFilePart("file", file);

        List<String> response = multipart.finish();

        System.out.println("Upload Complete");
        return response;
    }

    /**
     * Joins the lines without separators before parsing, as sendPost does.
     */
    public JSONObject uploadFileForJson(String url, File file, Hashtable<String, String> param, Hashtable<String, String> headers) throws Exception {
        List<String> response = uploadFile(url, file, param, headers);
        StringBuilder builder = new StringBuilder();
        for(String line: response){
            builder.append(line);
        }
        return new JSONObject(builder.toString());
    }

    /**
     * Each overload passes null for the missing maps, and the emptiness checks in the full
     * uploadFile skip those maps.
     */
    public List<String> uploadFile(String url, File file, Hashtable<String, String> param) throws IOException {
        return uploadFile(url, file , param, null);
    }

    public JSONObject uploadFileForJson(String url, File file, Hashtable<String, String> param) throws Exception {
        return uploadFileForJson(url, file, param, null);
    }

    public List<String> uploadFile(String url, File file) throws IOException {
        return uploadFile(url, file , null, null);
    }

    public JSONObject uploadFileForJson(String url, File file) throws Exception {
        return uploadFileForJson(url, file, null, null);
    }
}
