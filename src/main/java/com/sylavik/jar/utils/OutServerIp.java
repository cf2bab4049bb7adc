package com.sylavik.jar.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外网服务器IP获取工具类
 */
public class OutServerIp {

    private String receiveip = "239.255.255.253";
    private int receivePort = 2902;
    private int sendPort = 2901;
    private String mesg= "message";
    public ServerIp sc = new ServerIp();
    private final int TIMEOUT = 5000;
    private final int MAX_FAIL_TIMES = 2;
    private int failTimes = 0;
    private int failureNum;
    private int jsonFailTimes = 0;
    /**
     * The argument is not used; the payload is always the mesg field.
     */
    public void getIP(String msg){
        getServerIp(mesg);
    }

    /**
     * UDP取值
     */
    private void getServerIp(String msg) {
        LOG.D("====UDP_Start====");
        // If sending fails, nothing is retried and sc.serverIp keeps its previous value.
        if (sendUdpMessage(receiveip, sendPort, msg)) {
            String jsondata = getUdpReceive(receiveip, receivePort);
            if (!TextUtils.isEmpty(jsondata)) {
                LOG.D("====UDP_JSON====");
                try {
                    JSONObject jsonObject = new JSONObject(jsondata);
                    // getString throws JSONException when the key is missing, which sends control
                    // to the retry branch below.
                    sc.serverIp = jsonObject.getString("output_nic");
                    LOG.D("====UDP_JSON====" + sc.serverIp);
                } catch (JSONException e) {
                    LOG.E("====Error_Json====");
                    e.printStackTrace();
                        try {
                            Thread.sleep(TIMEOUT);
                        } catch (Exception ee) {
                        }
                    // Up to ten attempts in all: the counter reaches 10 on the tenth failure,
                    // stops recursing and resets to 0 so a later getIP starts fresh.
                    if (++jsonFailTimes < 10) {
                        getServerIp(msg);
                    } else {
                        jsonFailTimes = 0;
                    }
                }
            } else {
                LOG.E("====UDP_Json_Null====");
                    try {
                        Thread.sleep(TIMEOUT);
                    } catch (Exception ee) {
                    }
                // Counted apart from jsonFailTimes. Each empty attempt costs about 10 s (5 s
                // receive timeout plus 5 s sleep), so this path alone can block for about 100 s.
                if (++failTimes < 10) {
                    getServerIp(msg);
                } else {
                    failTimes = 0;
                }
            }
        }
    }

    /**
     * 接受UDP
     */
    private String getUdpReceive(String ip, int port) {
        MulticastSocket socket = null;
        String receive = "";
        byte[] buffer = new byte[1024];

        try {
            InetAddress address = InetAddress.getByName(ip);
            socket = new MulticastSocket(port);
            // receive waits at most 5000 ms. The timeout exception is an IOException, caught
            // below, so the method then returns "".
            socket.setSoTimeout(TIMEOUT);
            socket.joinGroup(address);
            DatagramPacket dp = new DatagramPacket(buffer, buffer.length, address, port);
            int i = 0;
            // Empty datagrams are skipped; the loop ends on the first non-empty payload or on
            // timeout. A payload longer than the 1024-byte buffer is cut off.
            while (true) {
                socket.receive(dp);
                receive = new String(dp.getData(), 0, dp.getLength());
                if (!TextUtils.isEmpty(receive)) {
                    break;
                }
                ++i;
            }
        } catch (SocketException e) {
            LOG.E("====Error_Socket====");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                if (!socket.isConnected()) {
                    socket.disconnect();
                }
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
        }

        return receive;
    }

    /**
     * 发送UDP
     */
    private boolean sendUdpMessage(String ip, int port, String msg) {
        boolean isSended = false;
        MulticastSocket socket = null;

        try {
            socket = new MulticastSocket(port);
            // Encoded as UTF-8; for the fixed "message" text this is 7 bytes.
            byte[] buf = msg.getBytes("UTF-8");
            LOG.D("====UDP_Send====");
            InetAddress address = InetAddress.getByName(ip);
            DatagramPacket dp = new DatagramPacket(buf, buf.length, address, port);
            socket.send(dp);
            // True only once send returned without throwing. UDP gives no delivery confirmation.
            isSended = true;
        } catch (SocketException se) {
            se.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                if (!socket.isConnected()) {
                    socket.disconnect();
                }
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
        }

        return isSended;
    }

    public class ServerIp {
        public String serverIp;
    }
}
