package jp.melvoza.nowsoku;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.melvoza.nowsoku.logic.GATrackerV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelvozaNowUncaughtExceptionHandlerTest {

    @Test
    public void crashIsSavedThenSentAndDeletedOnNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        MelvozaNowUncaughtExceptionHandler handler = new MelvozaNowUncaughtExceptionHandler(app);

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        File log = app.getFileStreamPath("error.log");
        String saved = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("java.lang.IllegalStateException: boom"));

        GATrackerV2.startNewSession(app);
        MelvozaNowUncaughtExceptionHandler.sendLatestException(app);
        assertFalse(log.exists());
    }
}
