package torsalor.up.apps.mdc;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.LogListeners;

public class Stream {
    
    /**
     * This is null when the socket cannot be opened; mainThread and uri are then null too.
     */
    private final ServerSocket serverSocket;
    private final Thread mainThread;
    public final Uri uri;
    
    private final Browser browser;
    private final LogListeners.LogListener logListener;

    /**
     * The getter is called once per accepted connection, so each session reads through its own
     * source object.
     */
    public static abstract class StreamGetter {
        public abstract StreamInterface get();
    }
    
    /**
     * The contract sessions rely on: length returns -1 when unknown, setAvailable and then seek
     * are called before a range is read, a negative read ends the copy, and close is called when
     * the session ends.
     */
    public static abstract class StreamInterface {
        public abstract long length();
        public abstract void setAvailable(long available);
        public abstract void seek(long pos);
        public abstract int read(byte[] buffer, int offset, int length);
        public abstract void close();
    }
    
    public Stream(final Browser browser, final StreamGetter streamGetter, final String mime, final String name, 
            final LogListeners.LogListener logListener) {
        this.browser = browser;
        this.logListener = logListener;
        
        ServerSocket server = null;
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the default queue
            // length. Binding to localhost accepts only connections from this device.
            server = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
        } catch (Exception e) {
            this.logListener.run(browser.getContext(), browser, 1, e.getLocalizedMessage());
        }
        serverSocket = server;
        
        if (serverSocket == null) {
            mainThread = null;
            uri = null;
        } else {
            mainThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The loop ends only when accept throws, such as after close() shuts the
                        // socket, and that exception is logged.
                        while (true) {
                            Socket socket = serverSocket.accept();
                            new StreamSession(browser, socket, streamGetter.get(), mime, logListener);
                        } 
                    } catch (Exception e) {
                        logListener.run(browser.getContext(), browser, 1, e.getLocalizedMessage());
                    }
                }
            });
            mainThread.setName("Stream over HTTP");
            mainThread.setDaemon(true);
            mainThread.start();
            int port = serverSocket.getLocalPort();
            String url = "http://localhost:" + port;
            uri = Uri.parse(url + '/' + URLEncoder.encode(name));
        }
    }
    
    public void close() {
        try {
            serverSocket.close();
            mainThread.join();
        } catch (Exception e) { 
            this.logListener.run(browser.getContext(), browser, 1, e.getLocalizedMessage());
        }
    }
    
    public static class StreamSession implements Runnable {
    
        /**
         * This buffer size caps both the single read of the request and each chunk copied to the
         * client.
         */
        public static final int BUFFER_SIZE = 8192;
        private static final String HTTP_416 = "416 Range not satisfiable";
        private static final String HTTP_BADREQUEST = "400 Bad Request";
        private static final String HTTP_INTERNALERROR = "500 Internal Server Error";
        
        private final Browser browser;
        private final Socket socket;
        private final StreamInterface streamItem;
        private final String mime;
        private final LogListeners.LogListener logListener;
        public StreamSession(final Browser browser, final Socket socket, final StreamInterface streamItem, final String mime, 
                final LogListeners.LogListener logListener) {
            this.browser = browser;
            this.socket = socket;
            this.streamItem = streamItem;
            this.mime = mime;
            this.logListener = logListener;
            // Constructing the session is enough, because it starts its own thread at once.
            Thread t = new Thread(this, "Http response");
            t.setDaemon(true);
            t.start();
        }
        
        public void run() {
            try {
                InputStream input = socket.getInputStream();
                if (input == null) { socket.close(); return; }
                byte[] buf = new byte[BUFFER_SIZE];
            
                // Only the bytes from this single read are parsed, so headers beyond the first
                // 8192 bytes, or arriving in a later packet, are not seen.
                int readLength = input.read(buf, 0, buf.length);
                if (readLength <= 0) { socket.close(); return; }
                ByteArrayInputStream headerInput = new ByteArrayInputStream(buf, 0, readLength);
                BufferedReader headerReader = new BufferedReader(new InputStreamReader(headerInput));
                Properties preHeaders = new Properties();
                boolean continueOn = decodeHeader(socket, headerReader, preHeaders);
                if (!continueOn) { socket.close(); return; }
            
                // The key is lower case because decodeHeader lower-cases every header name.
                String range = preHeaders.getProperty("range");
            
                long streamLength = streamItem.length();
                Properties headers = new Properties();
                // A length of -1 means unknown, and then no Content-Length is sent for a full
                // response.
                if (streamLength != -1) {
                    headers.put("Content-Length", String.valueOf(streamLength));
                }
                headers.put("Accept-Ranges", "bytes");
            
                if (range == null) {
                    // Response with the whole file
                    String status = "200 OK";
                    // The count is capped at Integer.MAX_VALUE. With an unknown length the copy
                    // runs until the source returns a negative count.
                    int sendCount = (int) Math.min(streamLength < 0 ? Integer.MAX_VALUE : streamLength, Integer.MAX_VALUE);
                    sendResponse(socket, status, mime, headers, streamItem, sendCount, buf, null);
                } else {
                    if (!range.startsWith("bytes=")) {
                        sendError(socket, HTTP_416, null);
                        return;
                    }
                    range = range.substring("bytes=".length());
                    long startFrom = 0, endAt = -1;
                    // Examples with length 1000: "100-199" gives start 100 and end 199. "500-"
                    // fails to parse the empty end, so the end stays -1 and is clamped below to
                    // 999. "-200" is a suffix range and gives start 800.
                    int minus = range.indexOf('-');
                    if (minus > 0) {
                        try {
                            String startR = range.substring(0, minus);
                            startFrom = Long.parseLong(startR);
                            String endR = range.substring(minus + 1);
                            endAt = Long.parseLong(endR);
                        } catch (NumberFormatException nfe) {
                        }
                    } else if (minus == 0) {
                        try {
                            startFrom = Math.max(0, streamLength - Long.parseLong(range.substring(1)));
                        } catch (NumberFormatException nfe) {
                        }
                    }
    
                    // Range (Seek)
                    if (startFrom >= streamLength) {
                        sendError(socket, HTTP_416, null);
                        input.close();
                        return;
                    }
                    // A missing or too large end is clamped to the last byte.
                    if (endAt < 0 || endAt >= streamLength) {
                        endAt = streamLength - 1;
                    }
                    // The count is inclusive of both ends, so 100-199 sends 100 bytes.
                    int sendCount = (int) (endAt - startFrom + 1);
                    if (sendCount < 0) {
                        sendCount = 0;
                    }
            
                    String status = "206 Partial Content";
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    // The source learns the range size before seeking to its start.
                    streamItem.setAvailable(newLen);
                    streamItem.seek(startFrom);
                    headers.put("Content-Length", "" + sendCount);
        
                    // This gives, for example, "bytes 100-199/1000".
                    String rangeSpec = "bytes " + startFrom + "-" + endAt + "/" + streamLength;
                    headers.put("Content-Range", rangeSpec);
                    sendResponse(socket, status, mime, headers, streamItem, sendCount, buf, null);
                }            
                input.close();
            } catch (IOException ioe) {
                logListener.run(browser.getContext(), browser, 1, ioe.getLocalizedMessage());
                // Read errors are logged, and the client gets a 500 carrying the message.
                sendError(socket, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (InterruptedException ie) {
                logListener.run(browser.getContext(), browser, 1, ie.getLocalizedMessage());
            } finally {
                // The source is closed on every path, so each source object serves exactly one
                // connection.
                streamItem.close();
            }
        }
        
        /**
         * Returns false, with no reply, for an empty request or a method other than GET. It fills
         * pre with lower-cased header names mapped to trimmed values.
         */
        private boolean decodeHeader(Socket socket, BufferedReader in, Properties pre) throws InterruptedException {
            try {
                String inLine = in .readLine();
                if (inLine == null) return false;
                StringTokenizer st = new StringTokenizer(inLine);
                if (!st.hasMoreTokens()) { sendError(socket, HTTP_BADREQUEST, "Syntax error"); return false; }
                String method = st.nextToken();
                if (method.equals("GET")) {
                    if (!st.hasMoreTokens()) sendError(socket, HTTP_BADREQUEST, "Missing URI");
                } else {
                    return false;
                }
                // The reader wraps the buffer rather than the socket, so this loop ends at the end
                // of the bytes already read. Lines without a colon, such as the blank line ending
                // the headers, are skipped, and a repeated header keeps its last value.
                while (true) {
                    String line = in .readLine();
                    if (line == null) break;
                    int p = line.indexOf(':');
                    if (p >= 0) {
                        String attribute = line.substring(0, p).trim().toLowerCase();
                        String value = line.substring(p + 1).trim();
                        pre.put(attribute, value);
                    }
                }
                return true;
            } catch (IOException ioe) {
                sendError(socket, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            }
            return true;
        }
    
        /**
         * Sends a text/plain reply whose body is msg, or no body when msg is null.
         */
        private void sendError(Socket socket, String status, String msg) {
            sendResponse(socket, status, "text/plain", null, null, 0, null, msg);
        }
    
        private void sendResponse(Socket socket, String status, String mimeType, Properties header, 
                StreamInterface streamItem, int sendCount, byte[] buf, String errMsg) {
            try {
                OutputStream out = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(out);
                // Every reply is HTTP/1.0, the header lines end in CRLF, and a blank line
                // separates them from the body.
                String retLine = "HTTP/1.0 " + status + " \r\n";
                pw.print(retLine);
                if (mimeType != null) {
                    String typeLine = "Content-Type: " + mimeType + "\r\n";
                    pw.print(typeLine);
                }
                if (header != null) {
                    // Headers go out in the Properties table's iteration order, which does not
                    // follow insertion order.
                    Enumeration<?> e = header.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        String value = header.getProperty(key);
                        String headerLine = key + ": " + value + "\r\n";
                        pw.print(headerLine);
                    }
                }
                pw.print("\r\n");
                // The PrintWriter buffers, so flushing here makes the header text reach the socket
                // before the raw body bytes written straight to out.
                pw.flush();
                if (streamItem != null) {
                    copyStream(streamItem, out, buf, sendCount);
                } else if (errMsg != null) {
                    pw.print(errMsg);
                    pw.flush();
                }
                out.flush();
                out.close();
            } catch (IOException ioe) {
                logListener.run(browser.getContext(), browser, 1, ioe.getLocalizedMessage());
            } finally {
                try {
                    // The socket is always closed after one reply, so each connection serves a
                    // single request.
                    socket.close();
                } catch (Throwable t) {
                }
            }    
        }
        
        /**
         * Copies at most maxSize bytes, one buffer at a time. For example, 20000 bytes with an
         * 8192 buffer asks for 8192, 8192 and then 3616 bytes. Errors are logged and end the copy
         * early.
         */
        private void copyStream(StreamInterface in, OutputStream out, byte[] tmpBuf, long maxSize) {
            try {
                while (maxSize > 0) {
                    int count = (int) Math.min(maxSize, tmpBuf.length);
                    count = in.read(tmpBuf, 0, count);
                    if (count < 0) break;
                    out.write(tmpBuf, 0, count);
                    maxSize -= count;
                }
            } catch (Exception e) {
                logListener.run(browser.getContext(), browser, 1, e.getLocalizedMessage());
            }
        }
    }
}
