/*
 * Client for one HTTP endpoint. exec turns ordered key/value pairs into key=value lines,
 * RC4-encrypts and Base64-encodes them behind a random 7-digit key prefix, and sends them as a
 * data field. Reply maps the status code, then either decrypts a data property into returnValue or
 * reads a JSON error. testSpeed uploads a stream to a separate speed-test URL and grades the
 * returned upspeed as SLOW, NORMAL or FAST. Both request paths share one static connection manager
 * and HTTP client, built lazily and configured again before every request.
 */
package org.pribeno.juikerapi;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JuikerApi {
    /**
     * Both request URLs are built from HOST_URL, so changing it moves the API and speed-test
     * endpoints together.
     */
    public static final String HOST_URL = "voip.example";
    public static final String NEW_BASE_URL = "http://ws." + HOST_URL + "/Juiker_API_New/Index";
    public static final String QOS_URL = "http://sip." + HOST_URL + ":38080/speedtest/speedtest.php";

    /**
     * Reads the whole stream line by line in the platform charset and appends a newline after each
     * line, so nonempty output always ends with one. The stream is closed in every case, and an
     * IOException mid-read returns whatever was read so far.
     */
    private static String convertStreamToString(final InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * <pre>
     * Prepare requests to the API server
     *
     */
    public static class Client {
        /**
         * Shared by exec and testSpeed across all Client instances. It is created on first use and
         * then reused, so the scheme registry built on later calls is discarded.
         */
        private static ClientConnectionManager cm;
        private static DefaultHttpClient mHttpClient;
        /**
         * Allows up to five retries, including requests that were already sent. Each decision
         * first sleeps one second on the calling thread.
         */
        static MyDefaultHttpRequestRetryHandler retryhandler = new MyDefaultHttpRequestRetryHandler(5, true);


        /**
         * Entries are written in the map's insertion order, so {a=1, b=2} becomes a=1 CRLF b=2
         * CRLF before encryption. Any failure while building or sending leaves httpResp null,
         * which Reply reports as 404.
         */
        public static Reply exec(final LinkedHashMap<String, String> lhm, final String format, final Crud crud) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> e : lhm.entrySet()) {
                sb.append(e.getKey()).append("=").append(e.getValue()).append("\r\n");
                Log.v("func", e.getKey() + "=" + e.getValue());
            }

            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("data", RC4_Base64.getencrypt(sb.toString())));

            HttpResponse httpResp = null;
            Log.v("func", "NEW_BASE_URL: " + NEW_BASE_URL);

            HttpEntityEnclosingRequestBase post;
            // Only PUT uses HttpPut; DELETE, GET and POST are all sent as a POST.
            if(crud == Crud.PUT) {
                post = new HttpPut(NEW_BASE_URL);
            } else {
                post = new HttpPost(NEW_BASE_URL);
            }

            try {
                HttpParams params = new BasicHttpParams();

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
                schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                cm = (cm != null) ? cm : new ThreadSafeClientConnManager(params, schemeRegistry);

                mHttpClient = (mHttpClient != null) ? mHttpClient : new DefaultHttpClient(cm, params);

                // Because the client is shared, these values also govern concurrent testSpeed
                // requests. testSpeed writes a 3000 ms pool wait instead of 30000.
                mHttpClient.setHttpRequestRetryHandler(retryhandler);
                HttpParams httpParams = mHttpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                ConnManagerParams.setMaxTotalConnections(httpParams, 1000);
                ConnManagerParams.setTimeout(httpParams, 30000);
                mHttpClient.setParams(httpParams);

                if(crud == Crud.PUT) {
                    // The PUT body is built by string concatenation, not form encoding. It calls
                    // getencrypt again, so its key prefix differs from the one placed in nvp.
                    StringEntity entity = new StringEntity("data=" + RC4_Base64.getencrypt( sb.toString()));
                    post.addHeader(entity.getContentType());
                    post.setEntity(entity);
                } else {
                    // For POST, the encrypted value is URL-encoded as UTF-8 form data, so Base64
                    // characters such as + and / and line breaks are escaped.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvp, "UTF-8");
                    post.addHeader(entity.getContentType());
                    post.setEntity(entity);
                }

                httpResp = mHttpClient.execute(post);
            } catch (Exception e) {
                // The exception is swallowed here. Retries happen only inside execute, through
                // retryhandler.
                Log.v("func", "IOEcception: RETRY!");
            }

            return (new Reply(httpResp,format));
        }


        /**
         * Unlike exec, this is an instance method, but it reuses the same static client.
         */
        public Reply testSpeed(final InputStream is) {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            cm = (cm != null) ? cm : new ThreadSafeClientConnManager(params, schemeRegistry);

            mHttpClient = (mHttpClient != null) ? mHttpClient : new DefaultHttpClient(cm, params);

            mHttpClient.setHttpRequestRetryHandler(retryhandler);
            HttpParams httpParams = mHttpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            ConnManagerParams.setMaxTotalConnections(httpParams, 1000);
            ConnManagerParams.setTimeout(httpParams, 3000);
            mHttpClient.setParams(httpParams);


            HttpPost httppost = new HttpPost(QOS_URL);
            int count = 0;
            HttpResponse httpResp = null;
            HttpEntity httpEntity = null;
            try {

                ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
                nvp.add(new BasicNameValuePair("upspeed", "0"));
                httpEntity = new UrlEncodedFormEntity(nvp);

                MultipartEntity entity = new MultipartEntity();
                // The stream is uploaded as a multipart form part named upload.
                entity.addPart(new FormBodyPart("upload", new InputStreamBody(is, "keroro")));

                httppost.setEntity(entity);

                Header[] headers = httppost.getAllHeaders();
                Log.e("qos", "print headers ");
                for (Header h : headers) {
                    Log.e("qos", h.getName() + " " + h.getValue());
                }

                // If this throws, httpResp stays null. The QoS Reply constructor then finds no
                // properties and reports SLOW.
                httpResp = mHttpClient.execute(httppost);

            } catch (Exception e) {
                if (count != 0) httpResp.setEntity(httpEntity);
            }
            return (new Reply(httpResp));
        }
    }

    public enum Crud {DELETE, POST, PUT, GET}

    /**
     * Chooses how readINI parses the decrypted data. Exactly the string prop gives key=value
     * lines; anything else takes the JSON path.
     */
    public static class Format {
        public static String JSON = "json";
        public static String PROP = "prop";
    }

    /**
     * <pre>
     * Chunk server reply into key/value tuple, store values in HashMap.
     * Access api result from returnValue:HashMap
     *
     */
    public static class Reply {
        /**
         * These three fields are filled only from JSON error bodies and stay null on success.
         */
        private String error_text;
        private String error_code;
        private String active;
        /**
         * Holds the HTTP status for the recognised codes, or 404 when there was no response or the
         * status was unlisted. The QoS constructor leaves it 0.
         */
        private int code;
        private String qos;

        /**
         * Filled only on HTTP 200 with the prop format, and left empty when parsing or decryption
         * fails.
         */
        private Map<String, String> returnValue = new HashMap<String, String>();

        /**
         * Speed-test constructor: it reads the body as Java properties and grades the upspeed
         * value the server returns.
         */
        public Reply(final HttpResponse httpResp) {
            Properties prop = new Properties();

            try {
                // A null response or an unreadable body throws here and is ignored. That leaves
                // prop empty, so upspeed defaults to 0.
                prop.load(httpResp.getEntity().getContent());
            } catch (Exception e) {
            }

            String speed = (prop.get("upspeed") == null) ? "0" : (String) prop.get("upspeed");
            Long upspeed = Long.valueOf(speed);

            Log.v("qos", speed);

            // Below 64 is SLOW, 64 to 99 is NORMAL, and 100 or more is FAST. For example,
            // upspeed=80 gives NORMAL and a missing value gives SLOW.
            if (upspeed < 64) {
                qos = QoS.SLOW;
            } else if (upspeed >= 64 && upspeed < 100) {
                qos = QoS.NORMAL;
            } else {
                qos = QoS.FAST;
            }
        }

        public Map<String, String> getReturnValue() {
            return returnValue;
        }

        public int getCode() {
            return code;
        }

        public String getErrorCode() {
            return error_code;
        }

        public String getErrorText() {
            return error_text;
        }

        public String getActive() {
            return active;
        }

        public String getQos() {
            return qos;
        }

        /**
         * API constructor: 200 reads the encrypted data, while 400, 401, 409, 500 and 503 keep
         * their own code and read a JSON error body. Any other status is reported as 404.
         */
        public Reply(final HttpResponse httpResp, final String format) {
            if (httpResp == null) {
                Log.i("jsync", "JuikerApi HttpURLConnection HTTP_NOT_FOUND");
                code = HttpURLConnection.HTTP_NOT_FOUND; // 404
            } else {
                Log.i("jsync", "JuikerApi status code" + httpResp.getStatusLine().getStatusCode());
                switch (httpResp.getStatusLine().getStatusCode()) {
                    case HttpURLConnection.HTTP_OK: // 200
                        code = HttpURLConnection.HTTP_OK;
                        readINI(httpResp.getEntity(), format);
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST: // 400
                        code = HttpURLConnection.HTTP_BAD_REQUEST;
                        readJSO(httpResp.getEntity());
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                        code = HttpURLConnection.HTTP_UNAUTHORIZED;
                        readJSO(httpResp.getEntity());
                        break;
                    case HttpURLConnection.HTTP_CONFLICT: // 409
                        code = HttpURLConnection.HTTP_CONFLICT;
                        readJSO(httpResp.getEntity());
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
                        code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        readJSO(httpResp.getEntity());
                        break;
                    case HttpURLConnection.HTTP_UNAVAILABLE: // 503
                        code = HttpURLConnection.HTTP_UNAVAILABLE;
                        readJSO(httpResp.getEntity());
                        break;
                    default:
                        Log.v("func", "raw status: " + httpResp.getStatusLine().getStatusCode());
                        code = HttpURLConnection.HTTP_NOT_FOUND; // 404
                        // The body is read off, so the pooled connection is released.
                        try {
                            httpResp.getEntity().consumeContent();
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        }

        /**
         * Reads error_text, error_code and active in that order. getString throws on a missing
         * key, so fields read before it are kept and the rest stay null.
         */
        private void readJSO(final HttpEntity httpEntity) {
            try {
                JSONObject error = new JSONObject(convertStreamToString(httpEntity.getContent()));
                error_text = error.getString("error_text");
                error_code = error.getString("error_code");
                active = error.getString("active");
            } catch (Exception e) {
            }
        }

        /**
         * Parses the body as Java properties and uses only the data property. Any exception,
         * including a null format, is swallowed, so the caller sees code 200 with an empty map.
         */
        private void readINI(final HttpEntity httpEntity, final String format) {
            try {
                Properties prop = new Properties();
                prop.load(httpEntity.getContent());

                // NO_DATA is a sentinel, so a real data value equal to it would also be skipped.
                String data = prop.getProperty("data", "NO_DATA");
                if (!data.equals("NO_DATA")) {
                    String dec = RC4_Base64.getdecrypt(data);
                    if (format.equals(Format.PROP)) {
                        setReturnValue(dec);
                    } else {
                        setReturnValue(new JSONObject(dec));
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Splits on LF or CRLF and cuts each line at its first '='. For example, a=1 CRLF b=x=y
         * gives a→1 and b→x=y, and a later duplicate key overwrites an earlier one.
         */
        private void setReturnValue(final String prop) {
            for (String kv : prop.split("\r?\n")) {
                // A line without '=' makes indexOf return -1 and substring throw. readINI catches
                // this, so entries parsed before that line stay. split drops trailing empty
                // strings, so a final newline adds nothing.
                Log.v("sync1", "kv: " + kv.substring(0, kv.indexOf("=")) + " " + kv.substring(kv.indexOf("=") + 1));
                returnValue.put(kv.substring(0, kv.indexOf("=")), kv.substring(kv.indexOf("=") + 1));
            }
        }

        private void setReturnValue(final JSONObject jsonObj) {

        }
    }


    /**
     * Labels that the speed-test constructor of Reply assigns to qos.
     */
    public static class QoS {
        public static String SLOW = "SLOW";
        public static String NORMAL = "NORMAL";
        public static String FAST = "FAST";
    }


    /**
     * Wire format is a 7-digit decimal key prefix followed by Base64 of the RC4 ciphertext. The
     * RC4 key is the prefix's bytes followed by fix.
     */
    public static class RC4_Base64 {

        private final static String fix = "RC4_KEY_SUFFIX";

        /**
         * Random.nextInt(8999999) yields 0 to 8999998, so the prefix runs from 1000000 to 9999998.
         * It is always seven digits, which getdecrypt relies on.
         */
        public static String getencrypt(final String text) {
            String encrypted = "";
            // 7-digit random prefix, sent in clear and combined with the fixed suffix as the RC4 key
            String key = String.valueOf(1000000 + (new Random()).nextInt(8999999));
            try {
                byte[] raw = key.concat(fix).getBytes();
                RC4 rc4 = new RC4(raw);
                // Flag 0 is Base64.DEFAULT, which pads and inserts line breaks in long output. A
                // failure here returns the key with an empty payload.
                encrypted = Base64.encodeToString(rc4.rc4(text.getBytes("UTF-8")), 0);
            } catch (Exception e) {
            }

            return key + encrypted;
        }


        /**
         * Takes the first seven characters as the key prefix. Input shorter than seven throws
         * outside the try, while a Base64 or RC4 failure returns an empty string.
         */
        public static String getdecrypt(final String enc) {
            String keyPart = enc.substring(0, 7);
            String base64 = enc.substring(7);
            String decrypted = "";
            try {
                byte[] bytes = Base64.decode(base64, 0);
                byte[] raw = keyPart.concat(fix).getBytes();
                RC4 rc4 = new RC4(raw);
                byte[] decrypt = rc4.rc4(bytes);

                // new String uses the platform default charset to turn the decrypted bytes back
                // into text.
                decrypted = new String(decrypt);
            } catch (Exception e) {
            }

            return decrypted;
        }
    }

}
