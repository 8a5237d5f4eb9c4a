/*
 * Provides a per-installation identifier: a random UUID is written once to a file in the app's
 * private files directory, then read back and cached in a static field. get loads it lazily under
 * a class lock with double-checked locking, so concurrent first callers share one file read and
 * one value.
 */
package com.quavaren.push;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Generates an instance ID for this installation.
 */
public final class InstanceId {
    /**
     * Volatile so the unlocked first read in get sees a value that another thread published under
     * the lock.
     */
    private static volatile String __identifier;

    private InstanceId() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    public static String get(Context context) throws IOException {
        String id = __identifier;
        if (id == null) {
            synchronized (InstanceId.class) {
                id = __identifier;
                if (id == null) {
                    File installation = new File(context.getFilesDir(),
                            "com.quavaren.push.InstanceID");
                    if (!installation.exists()) {
                        writeInstallationFile(installation);
                    }
                    id = readInstallationFile(installation);
                    // An existing but empty file is overwritten with a new UUID and read again.
                    if (id == null || id.isEmpty()) {
                        writeInstallationFile(installation);
                        id = readInstallationFile(installation);
                    }
                    __identifier = id;
                }
            }
        }
        return id;
    }

    private static String readInstallationFile(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Reads the whole file as the identifier, using the platform default charset to match
            // getBytes() in writeInstallationFile.
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            return new String(bytes);
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }
}
