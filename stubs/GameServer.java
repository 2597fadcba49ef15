/*
 * STAND-INS for the game server and the carrier's WAP gateway, not the real ones: they only let the
 * client run and be tried by hand. Run: java stubs/GameServer.java [http=8080] [socket=8081] [gateway=8000]
 * All three listen on loopback alone. The gateway is a plain forwarder: an HTTP request goes on to the
 * host in its X-Online-Host header; "CONNECT host:port" is answered with 200 and then piped to that host.
 *
 * The server prints what the client sends and pushes each line typed on its console:
 *   any other line              a text line (a script) as it is
 *   /cmd N text                 a command packet: command byte N, then text
 *   /map name text              a map (0x7F)
 *   /image name file.png        an image (0x7E)
 *   /clear                      an image-cache clear (0x7E with a one-byte name)
 *   /channel id text            one channel (0x7D)
 *   /pilot name w h cells       a pilot map (0x7C), one character a cell
 *   /cut                        the next HTTP reply stops halfway (the client resumes with ?pos=N)
 *   /204                        the next HTTP reply is 204 No Content (the client ends the link)
 * Socket clients get each push at once; HTTP clients get what is queued with their next poll.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GameServer {

    static final ByteArrayOutputStream queued = new ByteArrayOutputStream();
    static final List<OutputStream> sockets = new ArrayList<>();
    static byte[] cutReply;
    static boolean cutNext, noContentNext;

    public static void main(String[] args) throws Exception {
        ServerSocket http = listen(args.length > 0 ? args[0] : "8080");
        ServerSocket socket = listen(args.length > 1 ? args[1] : "8081");
        ServerSocket gateway = listen(args.length > 2 ? args[2] : "8000");
        accept(http, 0);
        accept(socket, 1);
        accept(gateway, 2);
        System.out.println("HTTP on " + http.getLocalPort() + ", socket on " + socket.getLocalPort()
                + ", gateway on " + gateway.getLocalPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                typed(line);
            } catch (Exception e) {
                System.out.println("not pushed: " + e);
            }
        }
    }

    static ServerSocket listen(String port) throws IOException {
        return new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
    }

    static void accept(ServerSocket server, int role) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> {
                        try {
                            if (role == 2) forward(client);
                            else try (client) {
                                if (role == 0) serveHttp(client); else serveSocket(client);
                            }
                        } catch (IOException e) {
                            System.out.println("link: " + e);
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static synchronized void typed(String line) throws IOException {
        String[] w = line.split(" ", 3);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        switch (w[0]) {
            case "/cut": cutNext = true; return;
            case "/204": noContentNext = true; return;
            case "/cmd": {
                byte[] text = w[2].getBytes(StandardCharsets.UTF_8);
                p.write((text.length + 1) >> 8); p.write(text.length + 1); p.write(Integer.parseInt(w[1])); p.write(text);
                break;
            }
            case "/map": packet(p, 0x7F, w[1]); counted(p, w[2].getBytes(StandardCharsets.UTF_8)); break;
            case "/image": packet(p, 0x7E, w[1]); counted(p, Files.readAllBytes(Paths.get(w[2]))); break;
            case "/clear": packet(p, 0x7E, "x"); break;
            case "/channel": {
                byte[] text = w[2].getBytes(StandardCharsets.UTF_8);
                p.write(new byte[] {0, 0, 0x7D, 1}); little(p, text.length); little(p, Integer.parseInt(w[1])); p.write(text);
                break;
            }
            case "/pilot": {
                String[] v = line.split(" ");
                packet(p, 0x7C, v[1]); little(p, Integer.parseInt(v[2])); little(p, Integer.parseInt(v[3])); p.write(new byte[2]);
                counted(p, v[4].getBytes(StandardCharsets.UTF_8));
                break;
            }
            default: p.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (sockets.isEmpty()) {
            queued.write(p.toByteArray());
            System.out.println("queued for the next poll");
        } else {
            for (OutputStream out : sockets) {
                out.write(frame(p.toByteArray(), 0xA5A5));
                out.flush();
            }
        }
    }

    /** Two lead bytes, the packet type, the name and its 0 terminator. */
    static void packet(ByteArrayOutputStream p, int type, String name) throws IOException {
        p.write(new byte[] {0, 0, (byte) type});
        p.write(name.getBytes(StandardCharsets.UTF_8));
        p.write(0);
    }

    static void counted(ByteArrayOutputStream p, byte[] data) throws IOException {
        little(p, data.length);
        p.write(data);
    }

    static void little(ByteArrayOutputStream p, int value) {
        p.write(value);
        p.write(value >> 8);
    }

    /** The link's framing: a two-byte length (XOR lengthMask), then the body XOR the header's low byte. */
    static byte[] frame(byte[] body, int lengthMask) {
        int header = body.length ^ lengthMask;
        byte[] out = new byte[body.length + 2];
        out[0] = (byte) header;
        out[1] = (byte) (header >> 8);
        for (int i = 0; i < body.length; i++) out[i + 2] = (byte) (body[i] ^ out[0]);
        return out;
    }

    /** An HTTP request's head, up to its blank line. */
    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            head.write(b);
        }
        return head.toString("ISO-8859-1");
    }

    static void serveHttp(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String[] lines = head(in).split("\r\n");
        System.out.println("HTTP " + lines[0]);
        int length = 0;
        for (String h : lines) {
            String name = h.toLowerCase();
            if (name.startsWith("cookie:") || name.startsWith("x-online-host:")) System.out.println("  " + h);
            if (name.startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        byte[] body = in.readNBytes(length);
        for (int i = 0; i < body.length; i++) body[i] ^= (byte) body.length;
        String[] sent = new String(body, StandardCharsets.UTF_8).split("\n");
        System.out.println("  session " + sent[0]);
        for (int i = 1; i < sent.length; i++) System.out.println("  command: " + sent[i]);
        OutputStream out = client.getOutputStream();
        synchronized (GameServer.class) {
            int pos = lines[0].indexOf("?pos=");
            if (pos > 0 && cutReply != null) {
                int from = Integer.parseInt(lines[0].substring(pos + 5).split(" ")[0]);
                reply(out, "200 OK", Arrays.copyOfRange(cutReply, from, cutReply.length));
            } else if (noContentNext) {
                noContentNext = false;
                reply(out, "204 No Content", new byte[0]);
            } else {
                byte[] framed = frame(queued.toByteArray(), 0);
                queued.reset();
                if (cutNext) {
                    cutNext = false;
                    cutReply = Arrays.copyOfRange(framed, 2, framed.length);
                    framed = Arrays.copyOf(framed, 2 + cutReply.length / 2);
                    System.out.println("  reply cut after " + (cutReply.length / 2) + " bytes");
                }
                reply(out, "200 OK", framed);
            }
        }
    }

    static void reply(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static void serveSocket(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        System.out.println("socket " + line(in, StandardCharsets.ISO_8859_1));
        System.out.println("  greeting " + line(in, StandardCharsets.ISO_8859_1));
        OutputStream out = client.getOutputStream();
        synchronized (GameServer.class) {
            sockets.add(out);
            byte[] waiting = queued.toByteArray();
            queued.reset();
            if (waiting.length > 0) out.write(frame(waiting, 0xA5A5));
        }
        try {
            for (String command; (command = line(in, StandardCharsets.UTF_8)) != null; ) {
                System.out.println("  command: " + command);
            }
        } finally {
            synchronized (GameServer.class) {
                sockets.remove(out);
            }
            System.out.println("socket closed");
        }
    }

    static String line(InputStream in, java.nio.charset.Charset charset) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return null;
            line.write(b);
        }
        return line.toString(charset);
    }

    static void forward(Socket client) throws IOException {
        String head = head(client.getInputStream());
        String target = null;
        boolean tunnel = head.startsWith("CONNECT ");
        if (tunnel) {
            target = head.split(" ")[1];
        } else {
            for (String h : head.split("\r\n")) {
                if (h.toLowerCase().startsWith("x-online-host:")) target = h.substring(14).trim();
            }
        }
        System.out.println("gateway: " + (tunnel ? "CONNECT " : "HTTP for ") + target);
        int colon = target.lastIndexOf(':');
        Socket server = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
        if (tunnel) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        } else {
            server.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        }
        new Thread(() -> pipe(client, server)).start();
        pipe(server, client);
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
