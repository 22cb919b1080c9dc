package com.peldatix.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): boots the app on its Robolectric host with the stand-ins and plays the page:
 * reads lines {@code ACTION JSON-ARGS} from the file named by {@code -Dstart.input}, hands each to
 * the plugin the way the page's {@code cordova.exec} does, and prints every result and event the
 * page receives, one a line. Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        long quiet = Long.getLong("start.quiet", 2000);
        AppHost host = AppHost.boot(new File(System.getProperty("start.work", "target/start")));
        try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.input")))) {
            print(host.await(quiet, 30000));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String action = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "[]" : line.substring(space + 1).trim();
                System.out.println("> " + line);
                host.exec(action, args);
                print(host.await(quiet, 60000));
            }
        } finally {
            host.close();
        }
    }

    private static void print(java.util.List<String> lines) {
        for (String line : lines) {
            System.out.println(line);
        }
    }
}
