// Stand-in for the NanoHTTPD 3 library (org.nanohttpd): an HTTP response wrapping a nanohttpd 2.3.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

/**
 * Offers only the factories and addHeader; NanoHTTPD's Response also has getters for status, MIME
 * type and data, plus gzip and keep-alive settings.
 */
public class Response {
    /** The nanohttpd 2.3.1 response that is sent. */
    public final fi.iki.elonen.NanoHTTPD.Response delegate;

    private Response(fi.iki.elonen.NanoHTTPD.Response delegate) {
        this.delegate = delegate;
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status.status, mimeType, data));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.status, mimeType, data, totalBytes));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status.status, mimeType, txt));
    }

    public static Response newFixedLengthResponse(String msg) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(msg));
    }

    public void addHeader(String name, String value) {
        delegate.addHeader(name, value);
    }
}
