package android.liqu.market.websuite;

import android.liqucn.util.LQLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A small HTTP/1.0 server on a ServerSocket. It starts listening on construction; each request
 * is read on its own thread, its method, URI, headers and parameters (query string and
 * url-encoded form body) are handed to serve(), and the returned Response is written back and
 * the connection closed.
 */
public abstract class NanoHTTPD {

    public static final String MIME_PLAINTEXT = "text/plain";

    /** Largest request head or form body read. */
    private static final int MAX_REQUEST = 64 * 1024;
    private static final int SOCKET_TIMEOUT = 10000;

    private final ServerSocket mServerSocket;
    private final Thread mListenThread;
    protected final File mRootDir;

    /**
     * Starts a server on the port.
     *
     * @param wwwroot the server's root folder
     * @throws IOException when the port can't be bound
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        mRootDir = wwwroot;
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(port));
        mListenThread = new Thread("NanoHTTPD:" + port) {
            @Override
            public void run() {
                while (!mServerSocket.isClosed()) {
                    try {
                        final Socket socket = mServerSocket.accept();
                        new Thread("NanoHTTPD session") {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        if (!mServerSocket.isClosed()) {
                            LQLog.logW("NanoHTTPD accept: " + e);
                        }
                    }
                }
            }
        };
        mListenThread.setDaemon(true);
        mListenThread.start();
    }

    /**
     * Answers one request.
     *
     * @param uri the decoded path, without the query string
     * @param method "GET", "POST", ...
     * @param header the request headers, names in lower case
     * @param parms the query and form parameters
     * @param files uploaded files (none are taken; always empty)
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms,
            Properties files);

    /** Stops listening. */
    public void stop() {
        try {
            mServerSocket.close();
        } catch (IOException e) {
            LQLog.logW("NanoHTTPD stop: " + e);
        }
        try {
            mListenThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** True while the server listens. */
    public boolean isAlive() {
        return !mServerSocket.isClosed() && mListenThread.isAlive();
    }

    /** An answer: status line text ("200 OK"), content type and body. */
    public static class Response {
        public String status;
        public String mimeType;
        public InputStream data;
        public final Properties header = new Properties();

        public Response(String status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            try {
                this.data = new ByteArrayInputStream(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT);
            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            StringTokenizer st = new StringTokenizer(requestLine);
            if (st.countTokens() < 2) {
                send(socket, new Response("400 Bad Request", MIME_PLAINTEXT,
                        "BAD REQUEST: Syntax error."));
                return;
            }
            String method = st.nextToken().toUpperCase(Locale.US);
            String uri = st.nextToken();
            Properties parms = new Properties();
            int q = uri.indexOf('?');
            if (q >= 0) {
                decodeParms(uri.substring(q + 1), parms);
                uri = uri.substring(0, q);
            }
            uri = decode(uri);

            Properties header = new Properties();
            int read = requestLine.length();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                read += line.length();
                if (read > MAX_REQUEST) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }

            if ("POST".equals(method)) {
                int length = 0;
                try {
                    length = Integer.parseInt(header.getProperty("content-length", "0"));
                } catch (NumberFormatException ignored) {
                }
                length = Math.min(length, MAX_REQUEST);
                char[] body = new char[length];
                int off = 0;
                while (off < length) {
                    int n = reader.read(body, off, length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                String type = header.getProperty("content-type", "");
                if (type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
                    decodeParms(new String(body, 0, off), parms);
                }
            }

            Response response = serve(uri, method, header, parms, new Properties());
            if (response == null) {
                response = new Response("500 Internal Server Error", MIME_PLAINTEXT,
                        "SERVER INTERNAL ERROR: Serve() returned a null response.");
            }
            send(socket, response);
        } catch (Exception e) {
            LQLog.logW("NanoHTTPD request: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void send(Socket socket, Response r) throws IOException {
        byte[] body = readAll(r.data);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.0 ").append(r.status).append("\r\n");
        if (r.mimeType != null) {
            head.append("Content-Type: ").append(r.mimeType).append("; charset=utf-8\r\n");
        }
        for (String name : r.header.stringPropertyNames()) {
            head.append(name).append(": ").append(r.header.getProperty(name)).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Adds the pairs of a "a=1&b=2" string to p. */
    private static void decodeParms(String s, Properties p) {
        StringTokenizer st = new StringTokenizer(s, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                p.put(decode(pair.substring(0, eq)).trim(), decode(pair.substring(eq + 1)));
            } else if (pair.length() > 0) {
                p.put(decode(pair).trim(), "");
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
