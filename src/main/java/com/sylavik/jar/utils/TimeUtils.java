/*
 * Estimates the server's current time as local time plus a cached offset. The offset is the
 * server's HTTP Date header minus the local clock. It is refreshed on a background thread at most
 * every few calls.
 */
package com.sylavik.jar.utils;

import com.sylavik.HassApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TimeUtils {
    private static volatile long timeDifference;
    private static volatile int requestNum = 5;

    public static long getHassTime(){

        final String server = "http://"+ HassApp.getServer();
        final URL[] url = {null};
        // Starts at 5, so the first call refreshes. After that requestNum counts 1, 2, 3, so
        // roughly every third call refreshes. A finished refresh thread also resets requestNum to
        // 0, which delays the next one.
        if(requestNum>=3) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        url[0] = new URL(server);
                        HttpURLConnection connection = (HttpURLConnection) url[0].openConnection();
                        connection.connect();
                        timeDifference = connection.getDate() - System.currentTimeMillis() ;
                        connection.disconnect();
                    } catch (MalformedURLException e) {
                        timeDifference = 0;
                        e.printStackTrace();
                    } catch (IOException e) {
                        timeDifference = 0;
                        e.printStackTrace();
                    }
                    requestNum =0;
                }
            });
            requestNum = 0;
            thread.start();
        }
        requestNum++;
        if(requestNum>3)requestNum =3;
        // Uses the offset as it is now; a refresh just started has not updated it yet, so the
        // first call returns the plain local time.
        return timeDifference + System.currentTimeMillis();
    }
}
