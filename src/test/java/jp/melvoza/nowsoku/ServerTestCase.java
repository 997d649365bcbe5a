package jp.melvoza.nowsoku;

import java.util.ArrayList;
import java.util.List;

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

    private final List<Runnable> ownRoutes = new ArrayList<Runnable>();

    /** Has the stand-in answer the host's path with the route until the test ends. */
    protected void answerWith(String host, String path, StubServer.Route route) {
        // route returns the route it replaced; the undo puts that route back after the test.
        StubServer.Route own = server.route(host, path, route);
        ownRoutes.add(() -> server.route(host, path, own));
    }

    @BeforeClass
    public static void startStub() {
        server = startServer();
    }

    /** A test that took the server down or changed its answers leaves it as it was for the next. */
    @After
    public void serverUp() {
        server.setDown(false);
        // Every route the test replaced is put back, so the next test sees the seed's answers.
        ownRoutes.forEach(Runnable::run);
    }

    @AfterClass
    public static void stopStub() {
        // server is static and shared by all tests of the class, so it stops only once.
        server.stop();
    }
}
