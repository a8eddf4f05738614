/*
 * Starts the connection status service through
 * ConnectionChangeReceiver.ConnectionStatusService.start; init keeps no state of its own, so each
 * call goes straight through.
 */
package startup;

import android.content.Context;

import com.brisazo.monarch.conntections.ConnectionChangeReceiver;

/**
 * Starts the background parts the main screen relies on: the connection status service, which
 * watches the network while the app runs.
 */
public class StartupHelper {

    /**
     * Safe to call on every start: the service is started only when it is not running yet.
     */
    public static void init(Context context) {
        ConnectionChangeReceiver.ConnectionStatusService.start(context);
    }
}
