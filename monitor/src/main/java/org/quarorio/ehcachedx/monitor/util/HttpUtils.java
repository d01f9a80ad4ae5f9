package org.quarorio.ehcachedx.monitor.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for HTTP operations.
 * 
 */
public abstract class HttpUtils {

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);
    
    // ===============
    // = Constants
    // ===============

    public static final String PROPERTY_CONNECTION_TIMEOUT_SECONDS = "ehcachedx.connection.timeout.seconds";
    public static final int DEFAULT_CONNECTION_TIMEOUT_SECONDS = 30;
    
    public static final String CHAR_SET = "charset=";
    /**
     * Captures everything after "charset=" to the end of the Content-Type header, e.g. "text/html;
     * charset=UTF-8" gives "UTF-8".
     */
    public static final Pattern CHAR_SET_PATTERN = Pattern.compile(";\\s*"+CHAR_SET+"(.*)$");

    // ==========
    // = Methods
    // ==========

    public static String getHttpConnectionContent(String address, int port, String path, String... paramsAndValues)
    throws IOException {
        // A one-element array lets the anonymous handler hand its result back out.
        final String[] result = new String[]{""};
        performHttpConnectionRequest(address, port, path, paramsAndValues, new Handler() {
            @Override
            public void handleConnectionContent(HttpURLConnection connection) throws IOException {
                result[0] = getConnectionContent(connection);
            }
        });
        return result[0];
    }
    
    public static abstract class Handler {
      public abstract void handleConnectionContent(HttpURLConnection connection) throws IOException;
    }

    /**
     * Sends a request with the given parameters and passes the open connection to the handler.
     * 
     * @param paramsAndValues alternating parameter names and values
     * @param handler may be null
     * @throws IOException
     */
    public static void performHttpConnectionRequest(String address, int port, String path,
        String[] paramsAndValues, Handler handler) throws IOException {
        HttpURLConnection clientConnection = performHttpConnectionRequest(address, port, path, paramsAndValues);

        // The connection is always disconnected, even when the handler throws.
        try {
          if(handler != null) {
            handler.handleConnectionContent(clientConnection);
          }
        } finally {
          clientConnection.disconnect();
        }
    }

    /**
     * Sends a request with the given parameters and returns the open connection.
     */
    public static HttpURLConnection performHttpConnectionRequest(String address, int port, String path,
        String[] paramsAndValues) throws IOException {

        // build parameter list
        StringBuilder file = new StringBuilder(path);
        // Names and values alternate, so the result is "?a=1&b=2"; an odd count leaves a final
        // name with no value, and a null entry is sent as "null".
        if (paramsAndValues != null && paramsAndValues.length > 0) {
            boolean param = true;
            boolean needsSeparator = false;

            file.append("?");
            for (String paramOrValue : paramsAndValues) {
                if (param) {
                    if (needsSeparator) {
                        file.append("&");
                    }
                    param = false;
                } else {
                    file.append("=");
                    needsSeparator = true;
                    param = true;
                }
                file.append(StringUtils.encodeUrl(String.valueOf(paramOrValue)));
            }
        }

        // The same property value serves as both the connect and read timeout, in milliseconds.
        int timeout = getConnectionTimeoutSeconds() * 1000;
        URL clientUrl = new URL("http", address, port, file.toString());
        // the query is left out since it may carry credentials
        LOG.debug("clientUrl: {}", clientUrl.getProtocol() + "://" + clientUrl.getHost() + ":" + clientUrl.getPort()
                + clientUrl.getPath());
        HttpURLConnection clientConnection = (HttpURLConnection)clientUrl.openConnection();
        clientConnection.setConnectTimeout(timeout);
        clientConnection.setReadTimeout(timeout);
        clientConnection.setUseCaches(false);
        clientConnection.setDoInput(true);
        clientConnection.setDoOutput(true);
        clientConnection.connect();
        return clientConnection;
    }
    
    /**
     * Get the content of the HTTP URL connection.
     */
    public static String getConnectionContent(HttpURLConnection connection) throws IOException {
        // With no charset in the Content-Type, ISO-8859-1 is used, the HTTP default.
        String charSet = "ISO-8859-1";
        String contentType = connection.getContentType();
        if ( contentType != null ) {
            Matcher contentTypeMatcher = CHAR_SET_PATTERN.matcher(contentType);
            if ( contentTypeMatcher.find() ) {
                charSet = contentTypeMatcher.group(1);
            }
        }
        
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        // Returns null when the resource is not found.
        if ( ! getConnectionContent(connection, byteOutput) ) {
            return null;
        } else {
            byte[] bytes = byteOutput.toByteArray();
            return new String(bytes, charSet);            
        }
    }
    
    /**
     * Get the content of the HTTP URL connection.
     */
    public static boolean getConnectionContent(HttpURLConnection connection, OutputStream output) throws IOException {
        // get HTTP connection's input stream
        InputStream input;
        try {
            // A non-200 reply is read from the error stream so its body, such as a 500 error
            // message, still reaches the caller; not found throws from the input stream.
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    && connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND ) {
                // Server may generate 500 error with details in the stream.
                input = connection.getErrorStream();
            } else {
                input = connection.getInputStream();
            }
        }
        catch ( FileNotFoundException e ) {
            // Not found
            return false;
        }
        // An error reply without a body has no error stream: its content is empty.
        if ( input == null ) {
            return true;
        }

        Map headerFields = connection.getHeaderFields();
        List contentEncoding = (List) headerFields.get("Content-Encoding");
        // A gzip-encoded body is decompressed before it is read.
        if ( contentEncoding != null && contentEncoding.contains("gzip") ) {
            input = new GZIPInputStream(input);
        }

        // read HTTP connection's content, and close the stream so the connection is released
        try ( BufferedInputStream bufferedInput = new BufferedInputStream(input) ) {
            byte[] buffer = new byte[8192];
            // The first write has count 0 and writes nothing; the loop copies until read returns -1.
            for ( int count = 0; ; ) {
                output.write(buffer, 0, count);
                count = bufferedInput.read(buffer, 0, buffer.length);
                if ( -1 == count ) {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * @return the connection timeout in seconds, read from the system properties
     */
    public static int getConnectionTimeoutSeconds() {
        // A value that is not a number throws NumberFormatException.
        return Integer.valueOf(System.getProperty(PROPERTY_CONNECTION_TIMEOUT_SECONDS,
                String.valueOf(DEFAULT_CONNECTION_TIMEOUT_SECONDS)));
    }

}
