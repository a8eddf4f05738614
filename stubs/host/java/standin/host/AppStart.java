/*
 * Starts the app under Robolectric, its host, the way the launcher would: against the stand-in
 * server (or the one -Dmonarch.server names), with Wi-Fi up. It lets the main looper run, prints
 * the texts on screen and saves a PNG of it (target/monarch-start.png). With
 * -Dlogin=user:password it does the WebView's part on the stand-in sign-in page, so that the app
 * goes on to its main screen. Run: mvn -q test -Dtest=AppStart [-Dlogin=admin:admin123]
 */
package standin.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Host.server().url());
        String login = System.getProperty("login", "");
        int colon = login.indexOf(':');
        Activity screen = colon < 0 ? Host.start(null, null) : Host.start(login.substring(0, colon), login.substring(colon + 1));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + Host.screenshot(screen, new File("target/monarch-start.png")).getAbsolutePath());
    }
}
