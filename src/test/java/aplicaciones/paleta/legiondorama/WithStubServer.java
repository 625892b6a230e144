package aplicaciones.paleta.legiondorama;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/** For the job test classes: the stub server is started before each test and stopped after it. */
public abstract class WithStubServer {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
