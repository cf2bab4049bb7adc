package com.sylavik;

import com.sylavik.jar.utils.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class HttpServer extends NanoHTTPD {
    /**
     * Renders Last-Modified in GMT with US day and month names, independent of device locale.
     */
    SimpleDateFormat gmtFormat;

    public HttpServer(int port) {
        super(port);
        gmtFormat = new SimpleDateFormat("EEE d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Any exception while serving falls through to super.serve(session).
        try {
            String uri = session.getUri();

            if (uri == null) {
                LOG.D("url is null");
                return super.serve(session);
            }

            // Parse the range header to get the bytes to return
            String rangeHeader = null;

            Map<String, String> headers = session.getHeaders();
            for (String header : headers.keySet()) {
                // Compares against a lowercase key because NanoHTTPD stores request header names
                // lowercased.
                if ("range".equals(header)) {
                    rangeHeader = headers.get(header);
                }
            }
            Map<String, List<String>> params = decodeParameters(session.getQueryParameterString());
            String filePath = getFilePath(uri);
            // "/local?action=status" answers with the template version as JSON instead of serving
            // a file.
            if (uri.equals("/local") && params.get("action").contains("status")) {
                return replyStatus(session);
            }

            File f = new File(filePath);

            // Both paths are canonicalized, so a uri using ".." that resolves outside the resource
            // directory is not served.
            if (f.exists() && isUnderResPath(f)) {
                long fileLen = f.length();

                String mimeType = getMimeType(filePath);

                Response res;
                if (rangeHeader == null) {
                    FileInputStream inputStream = new FileInputStream(f);
                    res = Response.newChunkedResponse(Status.OK, mimeType, inputStream);
                    res.addHeader("Content-Length", fileLen + "");
                } else {
                    res = getPartialResponse(f, rangeHeader, mimeType);
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(f.lastModified());
                synchronized (gmtFormat) {
                    res.addHeader("Last-Modified", gmtFormat.format(cal.getTime()));
                }
                return res;
            } else {
                LOG.D("file is null");
                return super.serve(session);
            }
        } catch (Exception e) {
            LOG.D("HttpServer serve:", e);
        } finally {
            LOG.D("before return in serve");
        }
        return super.serve(session);

    }

    private Response replyStatus(IHTTPSession session) {
        // 返回模板版本状态
        StringBuilder msg = new StringBuilder();
        try {
            JSONObject response = new JSONObject();
            response.put("tplver", HassApp.getParam("tpl_version"));
            msg.append(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Response.newFixedLengthResponse(msg.toString());
    }

    /**
     * Strips the leading "bytes=" (6 chars). With fileLen 1000: "bytes=-100" gives 900-999,
     * "bytes=200-" gives 200-999, and "bytes=200-5000" is clamped to 200-999. A start past the end
     * returns 416 echoing the header. Content-Length is end - start + 1.
     */
    private Response getPartialResponse(File file, String rangeHeader, String mimeType)
        throws IOException {
        String rangeSet = rangeHeader.trim()
            .substring(6);

        String[] splitRange = rangeSet.split("-");
        long startByte = 0;
        long endByte = -1;

        long fileLen = file.length();
        // No start byte specified
        if (rangeSet.startsWith("-")) {
            // Suffix-byte-range-spec (RFC2616 sec. 14.35.1)
            endByte = fileLen - 1;
            startByte = fileLen - Long.parseLong(rangeSet.substring(1));
            if (startByte < 0) {
                startByte = 0;
            }

        } else {// properly formatted
            startByte = Long.parseLong(splitRange[0]);
            if (splitRange.length > 1) {
                endByte = Long.parseLong(splitRange[1]);
            } else {
                endByte = fileLen - 1;
            }
        }
        // Clamp the end byte to the end of the file
        if (endByte > fileLen - 1) {
            endByte = fileLen - 1;
        }

        // Range not satisfiable
        if (startByte > endByte) {
            return Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE,
                "text/html",
                rangeHeader);
        }

        InputStream ins = new FileInputStream(file);
        ins.skip(startByte);
        Response res = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mimeType, ins, endByte - startByte + 1);
        res.addHeader("Content-Range", "bytes " + startByte + "-" + endByte + "/" + fileLen);
        res.addHeader("Content-Length", "" + (endByte - startByte + 1));
        return res;

    }

    String getFilePath(String url) {
        String filePath = HassApp.getResSavePath() + url;
        LOG.D("url:" + filePath);

        return filePath;
    }

    private static boolean isUnderResPath(File file) throws IOException {
        String base = new File(HassApp.getResSavePath()).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Compares against base plus a separator, so a sibling directory such as "res2" does not
        // count as under "res".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    String getMimeType(String filePath) {
        LOG.D("filepath:" + filePath);
        String mime = "";
        String extension = "";
        // Extensions match case-sensitively. An unknown extension or none at all is served as
        // text/html.
        int index = filePath.lastIndexOf(".");
        if (index != -1) {
            extension = filePath.substring(index + 1);
        }
        switch (extension) {
            case "png":
                mime = "image/png";
                break;
            case "jpg":
                mime = "image/jpeg";
                break;
            case "apk":
                mime = "application/vnd.android.package-archive";
                break;
            case "db":
                mime = "application/octet-stream";
                break;
            default:
                mime = "text/html";
                break;
        }
        return mime;
    }

}
