package jp.melvoza.nowsoku;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Base of the tests that talk to the stand-in server, which runs with the default seed while the
 * test class runs.
 */
public abstract class ServerTestCase extends AppTestCase {

    protected static StubServer server;

    @BeforeClass
    public static void startStub() {
        server = startServer();
    }

    /** A test that took the server down leaves it up for the next. */
    @After
    public void serverUp() {
        server.setDown(false);
    }

    @AfterClass
    public static void stopStub() {
        server.stop();
    }
}
