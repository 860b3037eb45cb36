// Stand-in for the Gmail API's send endpoint, which can't be reached here (JDK only): a CONNECT proxy on
// loopback that ends TLS as gmail.googleapis.com and stores each sent message as an .eml file.
package gmail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Listens on https.proxyPort; its key is the build's certificate in javax.net.ssl.trustStore.
 */
public class GmailStandIn implements AutoCloseable {

    private static final Pattern SEND = Pattern.compile("/gmail/v1/users/[^/?]+/messages/send(\\?.*)?");
    private static final Pattern RAW = Pattern.compile("\"raw\"\\s*:\\s*\"([^\"]*)\"");
    private final ServerSocket server;
    private final SSLContext tls;
    private final File folder;

    public GmailStandIn(File folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    tunnel(socket);
                } catch (Exception e) {
                    // the next connection is served all the same
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void tunnel(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String connect = readLine(in);
        while (readLine(in).length() > 0) ;
        OutputStream out = socket.getOutputStream();
        if (!connect.startsWith("CONNECT gmail.googleapis.com:443 ")) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "localhost", socket.getPort(), false);
        ssl.setUseClientMode(false);
        serve(ssl.getInputStream(), ssl.getOutputStream());
        ssl.close();
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line.length() > 0; line = readLine(in))
            headers.put(line.substring(0, line.indexOf(':')).toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
        byte[] body;
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                chunks.write(in.readNBytes(size));
            readLine(in);
            body = chunks.toByteArray();
        } else
            body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        if ("gzip".equalsIgnoreCase(headers.get("content-encoding")))
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();

        Matcher raw = RAW.matcher(new String(body, StandardCharsets.UTF_8));
        String auth = headers.getOrDefault("authorization", "");
        int status = 200;
        String reply;
        // Any non-empty bearer token is accepted, whereas the Gmail API checks the token and its
        // scopes.
        if (!auth.startsWith("Bearer ") || auth.length() <= 7) {
            status = 401;
            reply = error(status, "Bearer token missing");
        } else if (!request[0].equals("POST") || !SEND.matcher(request[1]).matches()) {
            status = 404;
            reply = error(status, "Not found: " + request[0] + " " + request[1]);
        } else if (!raw.find()) {
            status = 400;
            reply = error(status, "raw missing");
        } else {
            String id = Long.toHexString(System.nanoTime());
            // The decoded raw message is written to the folder as an .eml file instead of being
            // delivered.
            Files.write(new File(folder, id + ".eml").toPath(), Base64.getUrlDecoder().decode(raw.group(1)));
            reply = "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String error(int code, String message) {
        // Errors carry only code and message; Gmail API errors also include status and an errors
        // list.
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}";
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
