/*
 * Keeps the status code and the full body text of one HttpClient response. The body is read in the
 * constructor, gunzipped when Content-Encoding is gzip and decoded with the charset the requester
 * passes in; headers are read on demand from the wrapped response.
 */
package jp.melvoza.framework.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;

public class Response {

    /**
     * Characters read per loop pass when copying the body into the string.
     */
    private static final int BUFFER_SIZE = 1024;

    private final HttpResponse httpResponse;

    private int statusCode;
    private String stringEntity;

    /**
     * Blocks until the whole body has arrived; a response with no entity yields an empty string.
     */
    Response(HttpResponse httpResponse, String charset) throws ParseException, IOException {
        this.httpResponse = httpResponse;
        this.statusCode = httpResponse.getStatusLine().getStatusCode();
        this.stringEntity = convertStreamToString(
            httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null, charset);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStringEntity() {
        return stringEntity;
    }

    public boolean hasHeader(String name) {
        return httpResponse.getFirstHeader(name) != null;
    }

    public String getHeader(String name) {
        // With repeated headers, only the first one's value is returned; a missing header gives
        // null.
        return !hasHeader(name) ? null : httpResponse.getFirstHeader(name).getValue();
    }

    private String convertStreamToString(InputStream is, String charset) throws IOException {
        try {
            if (is != null) {

                InputStream input = is;
                Writer writer = new StringWriter();

                char[] buffer = new char[BUFFER_SIZE];
                try {
                    // Only the exact value "gzip" triggers decompression; any other encoding is
                    // decoded as received.
                    if ("gzip".equals(getHeader("Content-Encoding"))) {
                        input = new GZIPInputStream(is);
                    }

                    // Decodes with the requester's charset, not the one named in the response's
                    // Content-Type.
                    Reader reader = new BufferedReader(new InputStreamReader(input, charset));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // Closes the original stream even when reading fails.
                    is.close();
                }
                return writer.toString();
            } else {
                return "";
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError on a very large body becomes an IOException, so the requester
            // reports it as HttpRequestException.
            throw new IOException(e);
        }
    }
}
