/*
 * Terminates the app, signals low memory, then tracks a page view and checks that nothing was
 * logged under the "Tracker" tag.
 */
package jp.melvoza.nowsoku.logic;

import static org.junit.Assert.assertTrue;

import jp.melvoza.nowsoku.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GATrackerV2Test extends AppTestCase {

    @Test
    public void eventsAfterTheAppTerminatedAreNotSent() {
        ShadowLog.clear();
        app.onTerminate();
        app.onLowMemory();
        GATrackerV2.trackPageView("page");
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }
}
