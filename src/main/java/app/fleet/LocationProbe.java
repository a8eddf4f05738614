/*
 * Sends an HTTP GET built from coordinates and reports a coarse result to a listener. get hands
 * out one shared instance, built by Builder with defaults, that holds its Context only weakly.
 * probe formats the probe_path string on a new thread and enqueues the request on OkHttp. The
 * outcome, a failure or the size of the response, is mapped to 0, 1 or 2.
 */
package app.fleet;

import android.content.Context;

import com.brisazo.monarch.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LocationProbe {
    private static LocationProbe instance;
    /**
     * Weak, so the shared instance does not keep an Activity alive.
     */
    private final WeakReference<Context> contextRef;

    private OkHttpClient client;
    private final int connectTimeout;
    private final int contentLengthThreshold;

    private LocationProbe(WeakReference<Context> contextRef, OkHttpClient client, int connectTimeout, int contentLengthThreshold) {
        this.contextRef = contextRef;
        this.client = client;
        this.connectTimeout = connectTimeout;
        this.contentLengthThreshold = contentLengthThreshold;
    }

    /**
     * Called by Builder before it throws on a null context, so no stale instance is left behind.
     */
    private static synchronized void reset() {
        instance = null;
    }

    public static synchronized LocationProbe get(Context context) {
        // A probe whose context was collected can send nothing, so it is built again.
        if (instance == null || instance.contextRef.get() == null) {
            instance = new LocationProbe.Builder(context).build();
        }
        return instance;
    }
    
    public interface ProbeListener {
        void onResult(int serverState);
    }

    /**
     * synchronized only covers starting the thread; the listener is called later on an OkHttp
     * thread, not on the caller's thread.
     */
    public synchronized void probe(final double latitude, final double longitude, final ProbeListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("Listener must not be null.");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // If the context was collected by now, no request is made and the listener is
                // never called.
                if (contextRef.get() != null) {
                    // connectTimeout and the coordinates are format arguments for probe_path.
                    // contentLengthThreshold is only used in the response callback.
                    String path = contextRef.get().getString(R.string.probe_path, connectTimeout, latitude, longitude);
                    Request request = new Request.Builder()
                            .url(path)
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // The listener gets 0 here, and 1 or 2 on a response, depending on the
                            // comparison with contentLengthThreshold.
                            listener.onResult(0);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // With the default threshold of 4500, a 5000-byte body gives 1, while
                            // 4500 bytes or an unknown length, reported as -1, give 2.
                            listener.onResult(response.body().contentLength() > contentLengthThreshold ? 1 : 2);
                        }
                    });
                }
            }
        }).start();
    }

    public static class Builder {
        private final WeakReference<Context> contextRef;
        private OkHttpClient client;
        private int connectTimeout;
        private int contentLengthThreshold;

        public Builder(Context context) {
            if (context == null) {
                reset();
                throw new IllegalArgumentException("Context must not be null.");
            }

            this.contextRef = new WeakReference<>(context);
        }

        public LocationProbe build() {
            // Non-positive values fall back to 300 and 4500, and a missing client to a new
            // OkHttpClient.
            if (connectTimeout <= 0) this.connectTimeout = 300;
            if (contentLengthThreshold <= 0) this.contentLengthThreshold = 4500;
            if (this.client == null) client = new OkHttpClient();

            return new LocationProbe(contextRef, client, connectTimeout, contentLengthThreshold);
        }
    }

}
