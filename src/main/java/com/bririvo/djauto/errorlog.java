/*
 * Appends a given text to a Logs file under the app's folder on external storage, doing the write
 * on a new thread so the caller does not wait for it.
 */
package com.bririvo.djauto;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class errorlog {

    /**
     * All the work happens in the constructor: each new errorlog starts one thread that writes
     * track once and ends.
     */
    errorlog(final String track)
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Logs lives in a directory named file, which is created along with any
                    // missing parents.
                    File root = new File(Environment.getExternalStorageDirectory()
                            + "/Android/data/com.bririvo.djauto/","file");

                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    File logFile = new File(root, "Logs");
                    // Opened in append mode so earlier entries are kept; any failure inside the
                    // thread is caught and dropped.
                    try (FileWriter writer = new FileWriter(logFile, true)) {
                        writer.append(track);
                        writer.flush();
                    }
                } catch(Exception e)
                {

                }
            }
        });
        t.start();
    }

}
