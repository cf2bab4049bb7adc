// Stand-in for the NanoHTTPD 3 library (org.nanohttpd): the response statuses used, each tied to its nanohttpd 2.3.1 status.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD.Response.IStatus;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK),
    PARTIAL_CONTENT(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT),
    NOT_FOUND(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND),
    RANGE_NOT_SATISFIABLE(fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE);

    final IStatus status;

    Status(IStatus status) {
        this.status = status;
    }
}
