package com.brisazo.monarch.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The sign-in page's time-out (J2): a page that never finishes calls back once; a plain load cancels it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewWithTimeoutTest {

    private static void waitAndIdle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unfinishedPageTimesOutUnlessAPlainLoadCancelsIt() throws Exception {
        WebViewWithTimeout webView = new WebViewWithTimeout(RuntimeEnvironment.getApplication(), null);
        AtomicInteger timeouts = new AtomicInteger();

        webView.loadUrlWithTimeout("http://localhost/login", 1000, timeouts::incrementAndGet);
        waitAndIdle(2400);
        assertEquals(1, timeouts.get());

        webView.loadUrl("http://localhost/other");
        int seen = timeouts.get();
        waitAndIdle(1200);
        assertEquals(seen, timeouts.get());
    }
}
