/*
 * Keeps one random UUID string in a file named UUID inside the app's private files directory,
 * writing it on first need and reading it back afterwards, so the same identifier lasts across
 * restarts until the file is removed. All three public methods are synchronized on the class, so a
 * check, a write and the cached read cannot interleave. getId stores the value in a static field
 * after its first read, so later calls ignore the context and do not touch the file.
 */
package jp.melvoza.amebasp.common.android.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * UUID生成機能を提供します。
 *
 */
public class UuidCreator {

    private static final String TAG = UuidCreator.class.getSimpleName();


    private static final String INSTALLATION = "UUID";

    private static String id = null;


    public synchronized static boolean exists(final Context context) {
        final File installation = new File(context.getFilesDir(), INSTALLATION);

        return installation.exists();
    }

    public synchronized static void create(final Context context) {
        final File installation = new File(context.getFilesDir(), INSTALLATION);
        // An existing file is never overwritten, so calling create again keeps the first
        // identifier.
        if (!installation.exists()) {
            try {
                writeInstallationFile(installation);
            } catch (final Exception e) {
                // I/O failures are rethrown unchecked, so callers must catch RuntimeException to
                // survive an unwritable files directory.
                throw new RuntimeException(e);
            }
        }
    }

    public synchronized static String getId(final Context context) {
        if (id == null) {
            final File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // Writing before reading lets getId work even if create was never called.
                if (!installation.exists())
                    writeInstallationFile(installation);
                id = readInstallationFile(installation);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }

    private static String readInstallationFile(final File installation) throws IOException {
        final byte[] bytes = FileUtils.readFileToByteArray(installation);
        // The file holds only the ASCII text of a UUID, so the default charset used here reads it
        // back unchanged.
        return new String(bytes);
    }

    private static void writeInstallationFile(final File installation) throws IOException {
        final String id = UUID.randomUUID().toString();
        FileUtils.writeByteArrayToFile(installation, id.getBytes());
    }
}
