/*
 * Sends HTTP requests whose parameters travel in the URL query, and reads back the response body.
 * performHttpConnectionRequest builds the query from alternating name and value strings and
 * connects with fixed timeouts. getConnectionContent then chooses a charset from Content-Type,
 * reads the input or error stream depending on the status, unwraps gzip and collects the bytes in
 * memory before decoding them. getHttpConnectionContent chains the two and returns null when the
 * response is not found.
 */
package org.quarorio.ehcachedx.dashboard.util;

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

import org.quarorio.ehcachedx.monitor.util.StringUtils;

public class HttpUtils {
  public static final String CHAR_SET = "charset=";
  /**
   * Captures everything after the charset parameter up to the end of the header, so text/html;
   * charset=UTF-8 yields UTF-8.
   */
  public static final Pattern CHAR_SET_PATTERN = Pattern.compile(";\\s*" + CHAR_SET + "(.*)$");
  
  /**
   * Milliseconds, used for both the connect timeout and the read timeout.
   */
  public static final int TIMEOUT = 5000;
  
  public static String getHttpConnectionContent(final String address, final int port, final String path,
      final String ...paramsAndValues) throws IOException {
    final HttpURLConnection clientConnection = performHttpConnectionRequest(address, port, path, paramsAndValues);
    return getConnectionContent(clientConnection);
  }

  public static HttpURLConnection performHttpConnectionRequest(final String address, final int port, 
      final String path, final String[] paramsAndValues) throws IOException {
    // Arguments alternate name, value, name, value: {a, 1, b, 2} appends ?a=1&b=2, while an odd
    // count leaves the last name with no =. Each string is URL-encoded, and a null one is sent as
    // the text null.
    final StringBuilder file = new StringBuilder(path);
    if (paramsAndValues != null && paramsAndValues.length > 0) {
      file.append("?");
      boolean needsSeparator = false;
      boolean param = true;
      for (String paramOrValue : paramsAndValues) {
        if (param) {
          if (needsSeparator) {
            file.append("&");
          }
          param = false;
        } else {
          file.append("=");
          param = true;
          needsSeparator = true;
        }
        file.append(StringUtils.encodeUrl(String.valueOf(paramOrValue)));
      }
    }
    
    final URL clientUrl = new URL("http", address, port, file.toString());
    final HttpURLConnection clientConnection = (HttpURLConnection) clientUrl.openConnection();
    clientConnection.setConnectTimeout(TIMEOUT);
    clientConnection.setReadTimeout(TIMEOUT);
    clientConnection.setUseCaches(false);
    clientConnection.setDoInput(true);
    clientConnection.setDoOutput(true);
    clientConnection.connect();

    return clientConnection;
  }

  public static String getConnectionContent(final HttpURLConnection connection) throws IOException {
    // Used when the Content-Type header is missing or names no charset.
    String charSet = "ISO-8859-1";
    final String contentType = connection.getContentType();
    if (contentType != null) {
      final Matcher contentTypeMatcher = CHAR_SET_PATTERN.matcher(contentType);
      if (contentTypeMatcher.find()) {
        charSet = contentTypeMatcher.group(1);
      }
    }
    
    final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    // A false result means the not-found response threw FileNotFoundException, so the caller gets
    // null; an empty body gives an empty string instead.
    if (!getConnectionContent(connection, byteOutput)) {
      return null;
    }
    final byte[] bytes = byteOutput.toByteArray();
    // An unknown charset name makes this throw UnsupportedEncodingException, which is an
    // IOException.
    return new String(bytes, charSet);
  }

  public static boolean getConnectionContent(final HttpURLConnection connection, final OutputStream output)
      throws IOException {
    final InputStream rawInput;
    try {
      // Non-200 responses are read from the error stream so their body is still returned; not
      // found throws from the input stream.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
          && connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
        rawInput = connection.getErrorStream();
      } else {
        rawInput = connection.getInputStream();
      }
    } catch (FileNotFoundException e) {
      return false;
    }
    // An error reply without a body has no error stream: its content is empty.
    if (rawInput == null) {
      return true;
    }
    
    InputStream input;
    final Map headerFields = connection.getHeaderFields();
    final List contentEncoding = (List) headerFields.get("Content-Encoding");
    // A gzip-encoded body is decompressed while it is read.
    if (contentEncoding != null && contentEncoding.contains("gzip")) {
      input = new GZIPInputStream(rawInput);
    } else {
      input = rawInput;
    }
  
    // The stream is closed once read, so the connection is released.
    try (final BufferedInputStream bufferedInput = new BufferedInputStream(input)) {
      final byte[] buffer = new byte[8192];
      int count = 0;
      // The first write has count 0 and writes nothing.
      do {
        output.write(buffer, 0, count);
        // read returns -1 at end of stream, which ends the loop; each chunk read is written at the
        // top of the next pass.
        count = bufferedInput.read(buffer, 0, buffer.length);
      } while (-1 != count);
    }
    return true;
  }
}
