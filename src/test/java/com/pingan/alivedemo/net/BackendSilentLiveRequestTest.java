/*
 * Tests BackendSilentLiveRequest against a local HTTPS server that is started before each test and
 * stopped after it. answerFor turns whichever listener callback fires into a string, so the checks
 * are plain string comparisons. One test checks a rejected image and an accepted one; the other
 * swaps the server's handler for one that returns an HTML page.
 */
package com.pingan.alivedemo.net;

import com.pingan.alivedemo.stub.SilentLiveServer;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The backend request's answers, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSilentLiveRequestTest {
    private HttpsServer backend;

    @Before
    public void setUp() throws Exception {
        backend = SilentLiveServer.start(SilentLiveServer.PORT, "target/stub-server.p12");
    }

    @After
    public void tearDown() {
        // stop(0) stops at once, so the next test's setUp can bind the same fixed port again.
        backend.stop(0);
    }

    /**
     * What the listener heard: "failed: msg" or "alive: true|false".
     */
    private static String answerFor(String imageBase64) throws Exception {
        RePaFaceDetectFrame frame = new RePaFaceDetectFrame();
        frame.imageBase64 = imageBase64;
        frame.imageDigest = "00";
        // Only the first complete call takes effect; get fails the test after 20 seconds instead
        // of letting it hang.
        final CompletableFuture<String> answer = new CompletableFuture<>();
        new BackendSilentLiveRequest().requestSDKbiap(frame, new OnBackengSilentLiveListener() {
            @Override
            public void onFailed(String msg) {
                answer.complete("failed: " + msg);
            }

            @Override
            public void onSuccess(boolean isAlive) {
                answer.complete("alive: " + isAlive);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aNonZeroCodeIsAFailureWithTheBackendsMessage() throws Exception {
        // "%%%" is not base64, so the server answers with code 2 and its message.
        assertEquals("failed: 错误码:2, msg:file.data is not base64", answerFor("%%%"));
        assertEquals("alive: false", answerFor("AAAA"));
    }

    @Test
    public void aBodyThatIsNotJsonIsAFailure() throws Exception {
        // The old context is removed first because createContext rejects a path that is already
        // registered.
        backend.removeContext(SilentLiveServer.PATH);
        backend.createContext(SilentLiveServer.PATH, exchange -> {
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Only the prefix is compared, since the test does not fix the text that follows it.
        assertEquals("failed: ", answerFor("AAAA").substring(0, 8));
    }
}
