/*
 * Checks that MelvozaPatriotTracker sends each log to the server and, when sending fails, pools it
 * in the log table until sendPooledLogTask resends it.
 */
package jp.melvoza.nowsoku.tracking;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import jp.melvoza.nowsoku.ServerTestCase;

import org.junit.Test;


public class MelvozaPatriotTrackerTest extends ServerTestCase {


    @Test
    public void logIsSentOrPooledAndResentLater() {
        MelvozaPatriotLogDao dao = new MelvozaPatriotLogDao(app);
        MelvozaPatriotTracker.trackComment(true, "hanako", "42");
        waitFor(() -> server.app.trackingLog.size() == 1 && dao.selectAll().isEmpty());
        Map<String, String> log = server.app.trackingLog.get(0);
        assertEquals("comment", log.get("actionType"));
        // A comment's user and id are joined with a comma into actionParam.
        assertEquals("hanako,42", log.get("actionParam"));

        server.setDown(true);
        MelvozaPatriotTracker.trackView(MelvozaPatriotTracker.PAGE_ID_POST);
        // The send and the pooled resend after it both fail.
        waitFor(() -> server.requests.stream().filter(r -> r.endsWith("/api/tracking")).count() == 3);
        waitFor(() -> dao.selectAll().size() == 1);
        server.setDown(false);
        // Only the comment reached the server; the view waits in the pool.
        assertEquals(1, server.app.trackingLog.size());

        MelvozaPatriotLogic.getInstance(app).sendPooledLogTask();
        waitFor(() -> dao.selectAll().isEmpty());
        assertEquals(MelvozaPatriotTracker.PAGE_ID_POST, server.app.trackingLog.get(1).get("actionParam"));
    }
}
