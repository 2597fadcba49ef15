/*
 * STAND-IN for the carrier's WAP gateway, not the real one: a plain forwarder on loopback.
 * Run: java stubs/Gateway.java [port=8000]
 * An HTTP request goes on to the host in its X-Online-Host header; "CONNECT host:port" is answered
 * with 200 and the connection is then piped to that host. It prints each connection it forwards.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

public class Gateway {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args.length > 0 ? args[0] : "8000"), 50,
                InetAddress.getLoopbackAddress());
        System.out.println("gateway on " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> forward(client)).start();
        }
    }

    static void forward(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String text = head.toString("ISO-8859-1");
            String target = null;
            boolean tunnel = text.startsWith("CONNECT ");
            if (tunnel) {
                target = text.split(" ")[1];
            } else {
                for (String h : text.split("\r\n")) {
                    if (h.toLowerCase().startsWith("x-online-host:")) target = h.substring(14).trim();
                }
            }
            System.out.println((tunnel ? "CONNECT " : "HTTP ") + target);
            int colon = target.lastIndexOf(':');
            Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
            if (tunnel) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                server.getOutputStream().write(head.toByteArray());
            }
            new Thread(() -> pipe(client, server)).start();
            pipe(server, client);
        } catch (Exception e) {
            System.out.println("gateway: " + e);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }
}
