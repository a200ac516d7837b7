/*
 * Tests whether a TCP connection to host and port opens within 6000 ms, returning false instead of
 * throwing on any failure.
 */
package com.cybevex.barcodr.util;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ServerCheck {

    public static boolean isPortOpen(String host, int port) {

        boolean connect = false;
        Socket socket = null;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            // Blocks the caller up to the timeout; an unknown host, a refusal, a timeout or a port
            // outside 0–65535 all reach the catches and leave connect false.
            socket.connect(socketAddress, 6000);
            socket.close();
            connect = true;
        } catch(ConnectException ce) {
            ce.printStackTrace();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return connect;
    }
}
