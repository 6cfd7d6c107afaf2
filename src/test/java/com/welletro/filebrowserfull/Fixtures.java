package com.welletro.filebrowserfull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowLooper;

import com.welletro.standin.WebService;

/** What the tests share: a computer the stand-ins serve, the web-service stand-in, and waiting for the app's threads. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Makes a computer NAME served from a new folder holding the given files (relative path = contents). */
    public static File computer(String name, String... pathsAndContents) throws IOException {
        File folder = Files.createTempDirectory("computer-" + name).toFile();
        for (int i = 0; i + 1 < pathsAndContents.length; i += 2) {
            File file = new File(folder, pathsAndContents[i]);
            file.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(file)) {
                w.write(pathsAndContents[i + 1]);
            }
        }
        System.setProperty("wyse.computers", name + "|win-2.2.22|00:11:22:33:44:55|" + folder.getAbsolutePath());
        return folder;
    }

    public static void webService() throws IOException {
        WebService.start();
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on their own threads); false after 10 s. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
