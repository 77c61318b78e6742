package android.liqu.market.websuite;

import android.liqucn.util.LQLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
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
 * is read on its own thread, its method, path, headers and query parameters are handed to
 * serve(), and the returned Response is written back and the connection closed.
 */
public abstract class NanoHTTPD {

    private static final int SOCKET_TIMEOUT = 10000;

    private final ServerSocket mServerSocket;

    /**
     * Starts a server on the port.
     *
     * @param wwwroot the server's root folder (nothing is served from it)
     * @throws IOException when the port can't be bound
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(port));
        Thread listener = new Thread("NanoHTTPD:" + port) {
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
                        // closed by stop()
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Answers one request.
     *
     * @param uri the decoded path, without the query string
     * @param method "GET", "POST", ...
     * @param header the request headers, names in lower case
     * @param parms the query parameters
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
    }

    /** True while the server listens. */
    public boolean isAlive() {
        return !mServerSocket.isClosed();
    }

    /** An answer: status line text ("200 OK"), content type and body. */
    public static class Response {
        final String mStatus;
        final String mMimeType;
        final String mText;

        public Response(String status, String mimeType, String text) {
            mStatus = status;
            mMimeType = mimeType;
            mText = text;
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            StringTokenizer st = new StringTokenizer(reader.readLine());
            String method = st.nextToken().toUpperCase(Locale.US);
            String uri = st.nextToken();
            Properties parms = new Properties();
            int q = uri.indexOf('?');
            if (q >= 0) {
                decodeParms(uri.substring(q + 1), parms);
                uri = uri.substring(0, q);
            }
            Properties header = new Properties();
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }
            Response r = serve(decode(uri), method, header, parms, new Properties());
            byte[] body = r.mText.getBytes("UTF-8");
            String head = "HTTP/1.0 " + r.mStatus + "\r\nContent-Type: " + r.mMimeType
                    + "; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes("UTF-8"));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            LQLog.logW("NanoHTTPD request: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Adds the pairs of a "a=1&b=2" string to p. */
    private static void decodeParms(String s, Properties p) throws UnsupportedEncodingException {
        StringTokenizer st = new StringTokenizer(s, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                p.put(decode(pair.substring(0, eq)).trim(), decode(pair.substring(eq + 1)));
            } else {
                p.put(decode(pair).trim(), "");
            }
        }
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
