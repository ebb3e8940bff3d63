/*
 * Each test starts a server on a free port and points the JVM's http proxy properties at it, so
 * plain http requests from the code under test go there instead of out; both are undone after the
 * test. The suggestion test checks the recent-search grid as the input changes. The upload test
 * stops the server partway to produce the failure path.
 */
package com.velraria.quicksearch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.velraria.quicksearch.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Suggestions and the image upload against the stand-in server in stubs/, reached as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopStandIn() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void typingShowsSuggestionsAndClearingBringsBackRecentSearches() throws Exception {
        seed();
        // Turns on the same key that Settings writes from its suggestion checkbox, and stores one
        // recent search. Recent entries each end in &&&.
        prefs().edit().putBoolean("31416", true).putString("save_recent", "旧&&&").commit();
        MainActivity panel = open();
        EditText input = (EditText) panel.findViewById(R.id.search_text);

        input.setText("jav");
        waitFor(() -> texts(panel, R.id.recent_search_layout).equals(Arrays.asList("java", "javascript")));
        // While suggestions are shown, the clear button for recent searches is hidden.
        assertEquals(View.GONE, panel.findViewById(R.id.clear_btn).getVisibility());

        input.setText("");
        waitFor(() -> texts(panel, R.id.recent_search_layout).equals(Arrays.asList("旧")));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.clear_btn).getVisibility());

        prefs().edit().putBoolean("31416", false).commit();
        MainActivity quiet = open();
        ((EditText) quiet.findViewById(R.id.search_text)).setText("jav");
        // With nothing to wait for, the test gives any request time to finish and drains the main
        // looper before checking that the list is unchanged.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("旧"), texts(quiet, R.id.recent_search_layout));
    }

    @Test
    public void uploadDeliversTheAnswerOrTheFailureToTheHandler() throws Exception {
        File jpeg = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg"), 40, 30);
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the message after handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };

        new ImageUploader().uploadImage(handler, jpeg.getPath());
        waitFor(() -> messages.size() == 1);
        assertEquals(UploadCallback.UPLOAD_OK, messages.get(0).what);
        // The expected body reports the upload's file name and byte count, so the whole JPEG must
        // arrive.
        assertEquals("{\"file\":\"iamge.jpg\",\"bytes\":" + jpeg.length() + "}", messages.get(0).obj);

        // With the server gone but the proxy still set, the next upload cannot connect and must
        // report failure.
        server.stop(0);
        new ImageUploader().uploadImage(handler, jpeg.getPath());
        waitFor(() -> messages.size() == 2);
        assertEquals(UploadCallback.UPLOAD_FAILED, messages.get(1).what);
        assertTrue(messages.get(1).obj instanceof Exception);
    }
}
