/*
 * Runs HttpDataCapture under Robolectric against an in-process HTTP server on a free port of
 * 127.0.0.1. Before each test the server starts, BaseApplication's URL is pointed at it and a
 * fresh capture is built; after each test the server stops. The handler records each request as
 * method, decoded query and GBK body, then answers with whatever status and reply text the test
 * has set. The listener stores each callback's argument in a field, and await polls those fields
 * while idling the main looper so that callbacks posted there run.
 */
package app.valromex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fensatra.t1fy.activity.BaseApplication;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pricing.ErrorListener;

/** HttpDataCapture against a small HTTP server on 127.0.0.1 that answers what each test sets. */
@RunWith(RobolectricTestRunner.class)
public class HttpDataCaptureTest {
    private HttpServer server;
    /**
     * Filled on the server's handler thread and read by the test once await has returned.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * volatile because the handler thread reads status and reply while the test thread changes
     * them between requests.
     */
    private volatile int status = 200;
    private volatile String reply = "";
    private Context context;
    private HttpDataCapture capture;

    /** What reached the callback: rows and columns, an error message, or a whole JSON object. */
    private List<Map<String, String>> rows;
    private String[] columns;
    private Boolean empty;
    private String error;
    private JSONObject json;

    /**
     * Each callback only records its argument. await stops as soon as rows, error or json is
     * non-null, so a test that sends a second request must first clear the field it checks, as the
     * failure test does with error.
     */
    private final ErrorListener listener = new ErrorListener() {
        @Override
        public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean isEmpty) {
            rows = data;
            columns = keys;
            empty = isEmpty;
        }

        @Override
        public void onRequestError(String message, Exception e) {
            error = message;
        }

        @Override
        public void onJsonLoaded(JSONObject result) {
            json = result;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The greedy pattern drops everything up to the last "Call=", so a numbered POST is
            // recorded as e.g. POST 15 followed by its JSON argument array.
            requests.add(exchange.getRequestMethod() + " "
                    + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").replaceAll(".*Call=", "")
                    + " " + body.toString("GBK"));
            // The reply is sent as UTF-8 with a matching charset header and its exact byte length,
            // so Chinese text reaches the client unchanged.
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The address is given as host and port, without a scheme.
        BaseApplication.setUrl("127.0.0.1:" + server.getAddress().getPort());
        context = RuntimeEnvironment.getApplication();
        capture = new HttpDataCapture(new WeakReference<>(context));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Up to 500 rounds of 10 ms, about five seconds. On timeout it returns without failing, and
     * the assertions that follow report what is missing.
     */
    private void await() throws InterruptedException {
        for (int i = 0; i < 500 && rows == null && error == null && json == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void numberedRequestPostsItsArgumentsAndDeliversRows() throws Exception {
        // D_Fields lists name/type pairs and D_Data holds rows by position; the capture must key
        // each row by the column names, so the int 3 comes back as the string "3".
        reply = "{\"success\":1,\"D_Fields\":[[\"名称\",\"nvarchar\"],[\"数量\",\"int\"]],"
                + "\"D_Data\":[[\"苹果\",3],[\"梨\",5]]}";
        // A numeric request code with arguments goes as POST with the arguments as a JSON array of
        // strings, so 7 arrives as "7".
        capture.query(listener, 15, "2026-01-02", 7);
        await();
        assertEquals("POST 15 [\"2026-01-02\",\"7\"]", requests.get(0));
        assertArrayEquals(new String[]{"名称", "数量"}, columns);
        assertEquals(2, rows.size());
        assertEquals("梨", rows.get(1).get("名称"));
        assertEquals("3", rows.get(0).get("数量"));
        assertEquals(false, empty);
    }

    @Test
    public void namedRequestGetsAndAReplyWithoutRowsComesWhole() throws Exception {
        reply = "{\"success\":1,\"CSVersion\":\"2.3.1\",\"Day\":-3}";
        // A named request goes as GET with an empty Param array and no body. A reply without
        // D_Data reaches onJsonLoaded whole, and onDataLoaded is never called.
        capture.query(listener, "outtime");
        await();
        assertEquals("GET outtime&Param=[] ", requests.get(0));
        assertEquals(-3, json.getInt("Day"));
        assertNull(rows);
    }

    @Test
    public void failuresReachOnRequestError() throws Exception {
        // success 0 makes the Result text the error message.
        reply = "{\"success\":0,\"Result\":\"密码错误\"}";
        capture.query(listener, 71, "demo", "bad");
        await();
        assertEquals("密码错误", error);

        // Cleared so that await waits for this request's error instead of returning at once on the
        // last one.
        error = null;
        reply = "not json";
        capture.query(listener, 72);
        await();
        assertEquals("数据解析失败", error);

        error = null;
        // An HTTP 500 must still give a non-empty error and no rows; the test does not pin the
        // message.
        status = 500;
        reply = "{}";
        capture.query(listener, 73);
        await();
        assertTrue(error, error != null && !error.isEmpty());
        assertNull(rows);
    }

    @Test
    public void aFileOfWholeChunksIsUploaded() throws Exception {
        reply = "{\"success\":1}";
        File picture = new File(context.getCacheDir(), "picture.png");
        // 510 zero bytes; only a success reply reaching onJsonLoaded with no error is required.
        Files.write(picture.toPath(), new byte[510]);
        capture.post(listener, BaseApplication.getUrl() + "/addimage.api?Param=1", picture);
        await();
        assertNull(error);
        assertEquals(1, json.getInt("success"));
    }
}
