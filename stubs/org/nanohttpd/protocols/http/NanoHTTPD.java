// Stand-in for the NanoHTTPD 3 library (org.nanohttpd): hands on to nanohttpd 2.3.1 (fi.iki.elonen) by
// composition, since extending it would shadow the subclass's imports of Response and IHTTPSession.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class NanoHTTPD {
    private final Server server;

    public NanoHTTPD(int port) {
        server = new Server(port, this);
    }

    @Deprecated
    protected Response serve(IHTTPSession session) {
        return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not Found");
    }

    protected static Map<String, List<String>> decodeParameters(String queryString) {
        return Server.decode(queryString);
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    public final int getListeningPort() {
        return server.getListeningPort();
    }

    private static class Server extends fi.iki.elonen.NanoHTTPD {
        private final NanoHTTPD owner;

        Server(int port, NanoHTTPD owner) {
            super(port);
            this.owner = owner;
        }

        static Map<String, List<String>> decode(String queryString) {
            return decodeParameters(queryString);
        }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            // The session passed to serve gives only the URI, headers and query string, while
            // NanoHTTPD's own session also exposes the method, body, cookies and client address.
            return owner.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                public String getUri() {
                    return session.getUri();
                }

                public Map<String, String> getHeaders() {
                    return session.getHeaders();
                }

                public String getQueryParameterString() {
                    return session.getQueryParameterString();
                }
            }).delegate;
        }
    }
}
