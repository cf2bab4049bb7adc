// Stand-in for the NanoHTTPD 3 library (org.nanohttpd): the request session, filled from a nanohttpd 2.3.1 session.
package org.nanohttpd.protocols.http;

import java.util.Map;

public interface IHTTPSession {
    String getUri();

    /** Header names are lower-case. */
    Map<String, String> getHeaders();

    String getQueryParameterString();
}
