/*
 * Sends a single UDP datagram announcing the application ID to the server address as a side effect
 * of construction, then closes the socket.
 */
package edu.mitetix.compbio.med.com.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;

public class ExecutionTracerClient {

    private String _applicID;
    private SocketAddress _serverSocketAddress;

    private DatagramSocket _socket;
    private DatagramPacket _packet;

    public ExecutionTracerClient(String applicationID, 
    SocketAddress serverSocketAddress) {

        _applicID = applicationID;
        _serverSocketAddress = serverSocketAddress;

        // Any failure to open or send is swallowed, so construction never fails and a lost message
        // goes unreported.
        try {
            _socket = new DatagramSocket();

            String message = "Execution traced, ID = " + _applicID;
            _packet = new DatagramPacket(
                message.getBytes(), 
                message.getBytes().length, 
                _serverSocketAddress);
            _socket.send(_packet);
        } catch (Exception e) {
        } finally {
            if (_socket != null) {
                _socket.close();
            }
        }
    }
}
