/*
 * Listens on a UDP socket and turns every received datagram into a text message event for
 * registered listeners. run() is meant for its own thread; other threads reach it only through the
 * volatile flags set by stopRunning() and ping(). The one-second receive timeout is what lets the
 * loop see those flags, so shutdown and ping replies can lag by up to a second.
 */
package edu.mitetix.compbio.med.com.util;

import edu.mitetix.compbio.med.com.event.MessageEvent;
import edu.mitetix.compbio.med.com.event.MessageSource;
import edu.mitetix.compbio.med.com.event.MessageText;

import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

public class ExecutionTracerServer extends MessageSource implements Runnable {

    /**
     * Receive buffer size; longer datagrams are cut to this many bytes.
     */
    public static final int MAX_PACKET_SIZE = 1024;

    private DatagramSocket _socket = null;
    private DatagramPacket _packet;
    private byte[] _buffer;

    private volatile boolean keepRunning = true;
    private volatile boolean pingRequested = false;

    public ExecutionTracerServer(SocketAddress localSocketAddress)
    throws SocketException {

        _socket = new DatagramSocket(localSocketAddress);
        // Without this timeout receive() would block forever and the loop would never recheck
        // keepRunning or pingRequested.
        _socket.setSoTimeout(1000);

        String msg =
            "Server loaded successfully. Listening on " + localSocketAddress;
        fireMessageEvent(new MessageEvent(new MessageText(msg),this));

        _buffer = new byte[MAX_PACKET_SIZE];
        _packet = new DatagramPacket(_buffer,_buffer.length);
    }

    public void run() {

        while (keepRunning) {

            try {
                _socket.receive(_packet);

                // getLength() is this datagram's size, so only its bytes are decoded.
                String msg = "Message received at " +
                    new Date(System.currentTimeMillis()) + " from " +
                    _packet.getSocketAddress() + " --> " +
                    new String(_packet.getData(),0,_packet.getLength());
                fireMessageEvent(new MessageEvent(new MessageText(msg),this));

            } catch (SocketTimeoutException e) {
                // A ping is answered only when a receive times out, so traffic arriving more often
                // than once a second delays the reply.
                if (pingRequested) {
                    pingRequested = false;
                    SocketAddress localAddr = _socket.getLocalSocketAddress();
                    String msg;
                    if (localAddr != null) {
                        msg = "Server is listening on " + 
                            localAddr;
                    } else {
                        msg = "Server Error: socket is unbound.";
                    }
                    fireMessageEvent(new MessageEvent(new MessageText(msg),this));
                }
                
            } catch (Exception e) {
                // Other receive errors are printed and the loop continues.
                System.err.println("Exception: " + e);
            }
        }

        _socket.close();
        String msg = "Socket closed, server is now down!";
        fireMessageEvent(new MessageEvent(new MessageText(msg),this));
    }

    /**
     * Only the first call fires the shutdown message; run() closes the socket after it leaves the
     * loop.
     */
    public void stopRunning() {
        if (keepRunning) {
            String msg = "Shutdown request received.";
            fireMessageEvent(new MessageEvent(new MessageText(msg),this));
            keepRunning = false;
        }
    }
    
    public void ping() {
        pingRequested = true;
    }
    
    
    public static void main(String[] args) {
        
        try {
            SocketAddress serverAddr = new InetSocketAddress(System.getProperty("tracer.host", "tracer-host.example"), 49280);
            ExecutionTracerServer server = 
                new ExecutionTracerServer(serverAddr);
            MessagesLogger logger = new MessagesLogger(
                new OutputStreamWriter(System.out));
            server.addMessageListener(logger);
            Thread t = new Thread(server);
            t.start();
            // Waits five seconds so the ping reaches a server already looping; the started thread
            // keeps the program alive afterwards.
            Thread.sleep(5000);
            server.ping();
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        }
    }
    
}
