/*
 * Wraps one HttpURLConnection for a single request. The caller sets the method and headers, calls
 * execute once with the optional body, and then reads the status and the response stream. The
 * setters must come before execute, because the connection refuses request changes once it is
 * connected. After that, getResponseCode and openInputStream read the same response, so they can
 * be called in either order.
 */
package com.gallavio.platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * An HTTP request over HttpURLConnection: set the method and headers, then execute it with its
 * body and read the response code.
 */
public class HttpConnectionAdapter {

    /** 200 OK. */
    public static final int HTTP_OK = HttpURLConnection.HTTP_OK;
    /** 404 Not Found. */
    public static final int HTTP_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    /** 501 Not Implemented. */
    public static final int HTTP_NOT_IMPLEMENTED = HttpURLConnection.HTTP_NOT_IMPLEMENTED;

    private final HttpURLConnection connection;

    /**
     * @param connection the connection, not yet connected
     */
    public HttpConnectionAdapter(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * @param method the HTTP method, such as "POST"
     */
    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    /**
     * Sets a request header.
     */
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    /**
     * Sends the request. The body, if any, is read to its end and closed.
     *
     * @param body the request body, or null for none
     * @param length the length of the body in bytes, or -1 if unknown
     */
    public void execute(InputStream body, long length) throws IOException {
        if (body == null) {
            // With no body, nothing is written, and the request goes out without output enabled.
            connection.connect();
            return;
        }
        connection.setDoOutput(true);
        if (length >= 0) {
            // A known length uses fixed-length mode, so the body streams out without being
            // buffered in memory first.
            connection.setFixedLengthStreamingMode(length);
        } else {
            // When the length is unknown, the body is sent chunked, and 0 asks for the default
            // chunk size.
            connection.setChunkedStreamingMode(0);
        }
        OutputStream out = connection.getOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = body.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when a read or write fails, so the caller never closes
            // the body itself.
            body.close();
            out.close();
        }
    }

    /**
     * @return the HTTP status code of the response
     */
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    /**
     * @return the response body; for an error status (400 and above) the error body, empty if
     *         the server sent none
     */
    public InputStream openInputStream() throws IOException {
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream returns null when the server sent no error body, so the empty stream
        // means callers always get something to read and close.
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }
}
