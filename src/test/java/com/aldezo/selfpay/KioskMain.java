/*
 * Runs the kiosk app on a desktop JVM by giving a nested Robolectric test class to JUnitCore from
 * a plain main method. main sets two Robolectric system properties, runs Run, prints each failure
 * trace and exits with the result. Run first copies the kiosk.str.* and kiosk.int.* properties
 * into SPUtils, so the app finds them as saved settings when the host launches SplashActivity.
 */
package com.aldezo.selfpay;

import com.aldezo.selfpay.ui.SplashActivity;
import com.aldezo.selfpay.util.SPUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the kiosk under Robolectric from its launcher and keeps it running, printing the screen shown:
 * mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.aldezo.selfpay.KioskMain
 * Settings are preset as an operator would set them: -Dkiosk.str.KEY=text, -Dkiosk.int.KEY=number
 * (e.g. -Dkiosk.str.SERVER_IP=127.0.0.1:8080); -Dkiosk.seconds=N stops it after N seconds.
 */
public class KioskMain {

    public static void main(String[] args) {
        // Set before runClasses, because the Robolectric runner is built inside that call.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() {
            for (String name : System.getProperties().stringPropertyNames()) {
                String value = System.getProperty(name);
                if (name.startsWith("kiosk.str.")) {
                    // Both prefixes are 10 characters long, so -Dkiosk.str.SERVER_IP=x stores the
                    // key SERVER_IP.
                    SPUtils.getInstance().putString(name.substring(10), value);
                } else if (name.startsWith("kiosk.int.")) {
                    // A value that is not a number throws here, which fails Run and makes main
                    // exit with 1.
                    SPUtils.getInstance().putInt(name.substring(10), Integer.parseInt(value));
                }
            }
            KioskHost host = new KioskHost().printScreens();
            host.launch(SplashActivity.class);
            // The default is Long.MAX_VALUE / 2000 so that multiplying by 1000 cannot overflow;
            // -Dkiosk.seconds=30 gives 30000 ms.
            host.run(Long.getLong("kiosk.seconds", Long.MAX_VALUE / 2000) * 1000);
        }
    }
}
