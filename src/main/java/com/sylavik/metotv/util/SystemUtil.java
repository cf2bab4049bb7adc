package com.sylavik.metotv.util;

import java.io.IOException;
import java.net.ServerSocket;

public class SystemUtil {

    /**
     * Returns port when it is free, or any free port when port is 0; 0 when none could be had.
     */
    public int getFreePort(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
