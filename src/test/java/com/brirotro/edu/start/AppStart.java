package com.brirotro.edu.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start: runs LaunchApp in Robolectric, which starts the backend replacement
 * (stubs/server) on a free port, launches the start activity (system property start.activity,
 * default LauncherActivity), follows the screens the app opens, prints the last one and writes
 * target/screenshots/start.png. Exit code 0 when that worked. Run: mvn -q test-compile exec:exec@start
 */
public final class AppStart {

    private AppStart() {
    }

    public static void main(String[] args) throws Exception {
        // Retrofit delivers callbacks on the main looper, as on a phone, only under "Dalvik";
        // the JVM ignores -Djava.vm.name on its command line, so it is set here, before any Retrofit use
        System.setProperty("java.vm.name", "Dalvik");
        Result result = new JUnitCore().run(Request.aClass(LaunchApp.class));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric and the server leave non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
