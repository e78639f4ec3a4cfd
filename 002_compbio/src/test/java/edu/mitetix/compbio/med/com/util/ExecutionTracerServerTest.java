package edu.mitetix.compbio.med.com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.mitetix.compbio.med.com.event.MessageEvent;
import edu.mitetix.compbio.med.com.event.MessageListener;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A datagram sent by ExecutionTracerClient to an ExecutionTracerServer bound on a free port of
 * 127.0.0.1 reaches the server's message listeners.
 */
public class ExecutionTracerServerTest {

    private InetSocketAddress _address;
    private ExecutionTracerServer _server;
    private Thread _thread;
    private final BlockingQueue<String> _messages = new LinkedBlockingQueue<String>();

    @Before
    public void startServer() throws Exception {
        // A free UDP port, released just before the server binds it
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int port = probe.getLocalPort();
        probe.close();
        _address = new InetSocketAddress("127.0.0.1", port);

        _server = new ExecutionTracerServer(_address);
        _server.addMessageListener(new MessageListener() {
            public void messageGenerated(MessageEvent e) {
                _messages.add(e.getMessage().toString());
            }
        });
        _thread = new Thread(_server);
        _thread.start();
    }

    @After
    public void stopServer() throws Exception {
        _server.stopRunning();
        _thread.join(5000);
    }

    private String nextMessage() throws InterruptedException {
        String message = _messages.poll(5, TimeUnit.SECONDS);
        assertNotNull("no message logged", message);
        return message;
    }

    /**
     * Each client's datagram is logged with its ID, in the order sent; stopping the server logs the
     * shutdown and the closed socket and ends its thread.
     */
    @Test
    public void datagramIsLogged() throws Exception {
        new ExecutionTracerClient("job-1", _address);
        new ExecutionTracerClient("job-2", _address);

        String first = nextMessage();
        assertTrue(first, first.startsWith("Message received at "));
        assertTrue(first, first.endsWith(" --> Execution traced, ID = job-1"));
        assertTrue(first, first.contains(" from /127.0.0.1:"));
        String second = nextMessage();
        assertTrue(second, second.endsWith(" --> Execution traced, ID = job-2"));

        _server.stopRunning();
        _thread.join(5000);
        assertFalse(_thread.isAlive());
        assertEquals("Shutdown request received.", nextMessage());
        assertEquals("Socket closed, server is now down!", nextMessage());
    }

    /**
     * A ping is answered after a quiet second with the bound address.
     */
    @Test
    public void pingReportsTheBoundAddress() throws Exception {
        _server.ping();
        assertEquals("Server is listening on " + _address, nextMessage());
    }

    /**
     * A second server on the same address fails to bind; a client whose send fails (unresolved
     * server address) does not throw.
     */
    @Test
    public void addressInUseAndUnsendableDatagram() throws Exception {
        try {
            new ExecutionTracerServer(_address);
            fail("second server bound the same address");
        }
        catch (BindException e) {
            // expected
        }

        new ExecutionTracerClient("lost", InetSocketAddress.createUnresolved("tracer-host.invalid", _address.getPort()));
        assertEquals(null, _messages.poll(1500, TimeUnit.MILLISECONDS));
    }
}
