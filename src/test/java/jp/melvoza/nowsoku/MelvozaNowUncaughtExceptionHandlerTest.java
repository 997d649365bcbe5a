/*
 * Checks the crash handler's round trip. The handler writes the crash to error.log in the app's
 * files and passes the throwable on to the handler installed before it. sendLatestException then
 * removes that file.
 */
package jp.melvoza.nowsoku;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class MelvozaNowUncaughtExceptionHandlerTest extends AppTestCase {

    @Test
    public void crashIsSavedThenSentAndDeletedOnNextStart() throws Exception {
        final Throwable[] passedOn = new Throwable[1];
        // Set before the handler is created; the test expects the same throwable to arrive here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        MelvozaNowUncaughtExceptionHandler handler = new MelvozaNowUncaughtExceptionHandler(app);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        File log = app.getFileStreamPath("error.log");
        String saved = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("java.lang.IllegalStateException: boom"));

        MelvozaNowUncaughtExceptionHandler.sendLatestException(app);
        assertFalse(log.exists());
    }
}
