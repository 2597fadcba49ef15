/*
 * Runs the client's network link to a game server, either by repeated HTTP POST polling or over a
 * raw socket. A role-0 thread picks a random starting host. It then either polls in pollServer, or
 * connects and starts a role-1 sender and a role-2 receiver that share its streams. Outgoing
 * strings are drained from Session.outbox. Incoming payloads are decoded and split by dispatch
 * into text lines, byte packets, images, maps, channel data and pilot maps, which are queued on
 * Session.inbox or stored in caches. The polling, sending and receiving loops each run only while
 * Session.activeThread is their owning role-0 thread, and onDisconnect clears that field to stop
 * them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

/**
 * HTTP/SOCKET 通信线程。
 * <p>
 * role=0: 主控线程（连接服务器、轮询）<br>
 * role=1: 发送线程（仅 socket 模式）<br>
 * role=2: 接收线程（仅 socket 模式）
 */
public final class RelayThread extends Thread {

    /**
     * Chooses the branch in run: 0 is the controlling thread, 1 the socket sender, 2 the socket
     * receiver. The field is set only on threads created inside run, so a thread built elsewhere
     * and started runs as role 0.
     */
    private int role;

    /**
     * Holds the payload being received; its length is the expected size, and it stays non-null
     * between an interrupted HTTP read and the resume request that completes it.
     */
    private byte[] buffer;
    /**
     * Count of bytes of buffer filled so far; in HTTP mode it is also the offset sent as "?pos=N"
     * when resuming.
     */
    public int bufferPos = 0;
    /**
     * Two-byte little-endian length prefix of the current socket frame; header[0] is also the key
     * passed to Session.decode.
     */
    public byte[] header = null;
    /**
     * The role-0 thread; sender and receiver compare it with Session.activeThread to know when to
     * stop, and for role 0 it is the thread itself.
     */
    public RelayThread owner;
    /**
     * Index into Session.httpHosts or Session.socketHosts of the host currently being tried.
     */
    public int serverIndex;
    /**
     * First host tried, so the socket connect loop can tell when it has gone round every host
     * once.
     */
    public int startIndex;
    /**
     * Expected HTTP payload length, taken from the two-byte response prefix; readChunk reads until
     * bufferPos reaches it.
     */
    public int chunkLength;
    public InputStream input;
    public OutputStream output;
    /**
     * In socket mode the sender also holds this connection, so its closeAll closes the socket,
     * while the receiver only holds the input stream.
     */
    public StreamConnection connection;
    /**
     * Last encoded request body; a retry made while status is non-zero resends it instead of
     * draining the outbox again.
     */
    public byte[] outBuffer;
    /**
     * Session.tick at the last request; a new poll goes out only after 13 ticks have passed or
     * when the outbox has messages.
     */
    public int lastSent;

    /** HTTP 模式状态：0 正常，小于 10 时为重试计数；大于等于 10 时放弃（204 无内容、11 长度无效、13 异常），100 线程已停止 */
    public int status;

    /** HTTP 模式下断点续传的查询串（"?pos=N"），null 表示数据包已接收完整 */
    public String pendingQuery;

    // ── run ──

    public final void run() {
        switch (role) {
            case 0:
                // HTTP polling is used for connectMode below 2 and for any mode when the path is
                // "first"; otherwise the socket branch runs.
                if (Session.connectMode < 2 || "first".equals(Session.path)) {
                    // HTTP 轮询模式
                    serverIndex = (int) (Guard.randomLong() % Session.httpHosts.length);
                    startIndex = serverIndex;
                    // Setting owner to this lets onDisconnect apply the same active-thread check
                    // here as for the sender and receiver.
                    this.owner = this;
                    pollServer();
                } else {
                    // SOCKET 模式
                    serverIndex = (int) (Guard.randomLong() % Session.socketHosts.length);
                    startIndex = serverIndex;
                    this.owner = this;
                    // Tries hosts in order from the random start, wrapping to 0 after the last;
                    // when the index comes back to startIndex every host has failed once and the
                    // link is reported lost. Example: with 3 hosts and start 1 the order is 1, 2,
                    // 0, then stop.
                    while (!connect()) {
                        if (++serverIndex > Session.socketHosts.length - 1) {
                            serverIndex = 0;
                        }
                        if (serverIndex != startIndex) continue;
                        onDisconnect();
                        return;
                    }
                    // Once connected, this thread hands its streams to a sender and a receiver and
                    // its own run ends after starting them.
                    RelayThread sender = new RelayThread();
                    sender.role = 1;
                    sender.owner = this;
                    sender.output = output;
                    sender.connection = connection;

                    RelayThread receiver = new RelayThread();
                    receiver.role = 2;
                    receiver.owner = this;
                    receiver.input = input;

                    sender.start();
                    receiver.start();
                }
                break;
            case 1:
                sendLoop();
                break;
            case 2:
                receiveLoop();
                break;
        }
    }

    // ── HTTP 轮询主循环 ──

    private void pollServer() {
        while (true) {
            // URLs are rebuilt on each outer pass because serverIndex changes after a failure.
            String url = "http://" + Session.httpHosts[this.serverIndex] + "/" + Session.path;
            String host = Session.httpHosts[this.serverIndex];
            // proxyUrl targets Session.gateway; the real host is then named in the X-Online-Host
            // header.
            String proxyUrl = "http://" + Session.gateway + "/" + Session.path;
            HttpConnection conn = null;
            // keyByte lives outside the inner loop, so a payload completed by later resume
            // requests is still decoded with the key from its first response.
            byte keyByte = 0;
            boolean stopped = false;

            try {
                // Keeps polling the same host until this thread is no longer Session.activeThread
                // or a break ends the pass.
                while (Session.activeThread == this) {
                    if (this.pendingQuery == null) {
                        // 未到发送间隔且没有待发消息：只处理已收到的数据
                        if (Session.tick - this.lastSent < 13 && Session.outbox.size() <= 0) {
                            if (this.buffer != null && this.pendingQuery == null) {
                                Session.decode(this.buffer, keyByte);
                                dispatch(this.buffer);
                                this.buffer = null;
                                this.bufferPos = 0;
                            }
                            if (this.output != null) this.output.close();
                            if (this.input != null) this.input.close();
                            if (conn != null) conn.close();
                            Thread.sleep(150L);
                            continue;
                        }
                        // Recording the tick here also means that, after a failed response, the
                        // retry waits for the next interval unless the outbox has messages.
                        this.lastSent = Session.tick;
                        // 通过代理转发
                        if (Session.connectMode % 2 == 0) {
                            conn = (HttpConnection) Connector.open(proxyUrl + "?sn=" + Session.sequence, Connector.READ_WRITE, true);
                            conn.setRequestProperty("X-Online-Host", host);
                        } else {
                            conn = (HttpConnection) Connector.open(url + "?sn=" + Session.sequence, Connector.READ_WRITE, true);
                        }
                        configureRequest(conn);

                        // The body is built only when status is 0: session id, newline, then each
                        // queued message followed by a newline, encoded as a whole. After a failed
                        // attempt status is non-zero, so the same outBuffer is resent.
                        if (this.status == 0) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bos.write(Session.sessionId.getBytes("UTF-8"));
                            bos.write(10);
                            while (Session.outbox.size() > 0) {
                                String msg = (String) Session.outbox.elementAt(0);
                                System.out.println("send: " + msg);
                                bos.write(msg.getBytes("UTF-8"));
                                bos.write(10);
                                Session.outbox.removeElementAt(0);
                            }
                            this.outBuffer = bos.toByteArray();
                            bos.close();
                            Session.encode(this.outBuffer);
                        }

                        conn.setRequestProperty("Content-Length", "" + this.outBuffer.length);
                        this.output = conn.openOutputStream();
                        this.output.write(this.outBuffer);
                        this.output.close();

                        int code = conn.getResponseCode();
                        // A 204 reply sets status to 204, which is at least 10, so the outer loop
                        // stops and onDisconnect runs.
                        if (code == HttpConnection.HTTP_NO_CONTENT) {
                            // 无数据更新
                            this.status = HttpConnection.HTTP_NO_CONTENT;
                            break;
                        } else {
                            // Codes of 300 and above count as a retry; with status now non-zero
                            // the next attempt reuses outBuffer.
                            if (code >= 300) {
                                this.status++;
                                continue;
                            }

                            // 接收数据
                            this.input = conn.openInputStream();
                            // Two-byte little-endian prefix: its low byte is kept as the decode
                            // key, and XOR with Session.lengthKey gives the length. Example: bytes
                            // 0x05 0x01 with lengthKey 0 give rawLength 261, keyByte 5 and dataLen
                            // 261.
                            int rawLength = 0xFF & this.input.read();
                            rawLength += (0xFF & this.input.read()) << 8;
                            keyByte = (byte) rawLength;
                            int dataLen = rawLength ^ Session.lengthKey;

                            // The else branch is taken only when lengthKey is 0 and the prefix
                            // bytes are exactly 60 then 63; every other combination is read as a
                            // payload length.
                            if (Session.lengthKey != 0 || keyByte != 60 || dataLen != 16188) {
                                // A length of 65535 sets status 11, which ends polling.
                                if (dataLen == 65535) {
                                    this.status = 11;
                                    break;
                                } else {
                                    this.chunkLength = dataLen;
                                    this.buffer = new byte[dataLen];
                                    this.bufferPos = 0;
                                    readChunk(this.input);
                                }
                            } else {
                                // 响应以 "<?" 开头，不是协议数据，重新请求
                                this.lastSent = -100;
                                this.status = 1;
                                continue;
                            }
                        }
                    } else {
                        // 断点续传形式: "?pos=N"
                        if (Session.connectMode % 2 == 0) {
                            // A resume request uses the same gateway or direct choice as a new
                            // poll, but its query is the "?pos=N" offset and its body only the
                            // encoded session id and a newline; the reply is appended at
                            // bufferPos.
                            conn = (HttpConnection) Connector.open(proxyUrl + pendingQuery, Connector.READ_WRITE, true);
                            conn.setRequestProperty("X-Online-Host", host);
                        } else {
                            conn = (HttpConnection) Connector.open(url + pendingQuery, Connector.READ_WRITE, true);
                        }
                        configureRequest(conn);

                        this.output = conn.openOutputStream();
                        byte[] idBytes = Session.sessionId.getBytes("UTF-8");
                        byte[] msg = new byte[idBytes.length + 1];
                        System.arraycopy(idBytes, 0, msg, 0, idBytes.length);
                        msg[msg.length - 1] = 10;
                        Session.encode(msg);
                        this.output.write(msg);
                        this.output.close();

                        int code = conn.getResponseCode();
                        // A code of 300 or more leaves pendingQuery set, so the same resume is
                        // tried on the next pass.
                        if (code < 300) {
                            if (code == HttpConnection.HTTP_NO_CONTENT) {
                                this.status = HttpConnection.HTTP_NO_CONTENT;
                                break;
                            }
                            // 续接数据
                            this.input = conn.openInputStream();
                            readChunk(this.input);
                        }
                    }

                    // 处理收到的数据
                    if (this.buffer != null && this.pendingQuery == null) {
                        Session.decode(this.buffer, keyByte);
                        dispatch(this.buffer);
                        this.buffer = null;
                        this.bufferPos = 0;
                    }

                    if (this.output != null) this.output.close();
                    if (this.input != null) this.input.close();
                    if (conn != null) conn.close();
                    // A complete pass clears the retry count.
                    this.status = 0;
                    Thread.sleep(150L);
                }

                // 已不是当前通信线程：直接结束，不再切换服务器
                if (Session.activeThread != this) {
                    this.status = 100;
                    stopped = true;
                }
            } catch (IOException e) {
                // Each I/O failure adds one and moves to the next host. Status carries over
                // between hosts, so it reaches 10 after ten failures with no successful pass
                // between them.
                e.printStackTrace();
                this.status++;
            } catch (SecurityException e) {
                e.printStackTrace();
                // Adding 12 always reaches at least 10, so a SecurityException ends polling.
                this.status += 12;
            } catch (Exception e) {
                e.printStackTrace();
                this.status = 13;
            } finally {
                // Each close has its own try, so a failing close does not skip the others.
                try {
                    if (this.input != null) this.input.close();
                } catch (Exception e) { /* ignore */ }
                try {
                    if (this.output != null) this.output.close();
                } catch (Exception e) { /* ignore */ }
                try {
                    if (conn != null) conn.close();
                } catch (Exception e) { /* ignore */ }
            }

            if (stopped) break;

            // 尝试下一个服务器
            this.serverIndex++;
            if (this.serverIndex == Session.httpHosts.length) this.serverIndex = 0;
            if (this.status >= 10) break;
        }
        onDisconnect();
    }

    /** 统一配置 HTTP POST 请求头 */
    private static void configureRequest(HttpConnection conn) throws IOException {
        // Every poll and resume sends the same headers; a JSESSIONID cookie carrying
        // Session.sessionId is added only when the path is "first".
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("accept", "text/plain");
        if ("first".equals(Session.path)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + Session.sessionId);
        }
    }

    /** 分块读取数据，返回已读总字节数，不足时记录断点 */
    private int readChunk(InputStream in) throws IOException {
        int n;
        // Reads at most 128 bytes per call until chunkLength bytes are in buffer. If the stream
        // ends early, the offset reached is stored as pendingQuery so the next pass asks for the
        // rest. Example: chunkLength 300 with the stream ending after 200 bytes gives "?pos=200".
        while (this.bufferPos < this.chunkLength) {
            n = this.chunkLength - this.bufferPos > 128 ? 128 : this.chunkLength - this.bufferPos;
            if ((n = in.read(this.buffer, this.bufferPos, n)) < 0) {
                this.pendingQuery = "?pos=" + this.bufferPos;
                break;
            }
            this.bufferPos += n;
        }
        // Completion clears pendingQuery, which lets pollServer decode and dispatch the buffer.
        if (this.bufferPos >= this.buffer.length) {
            this.pendingQuery = null;
        }
        return this.bufferPos;
    }

    // ── SOCKET 通信 ──

    private boolean connect() {
        try {
            // Mode 3 tunnels through Session.gateway with an HTTP CONNECT to the chosen host. The
            // reply is awaited for up to 200 checks 50 ms apart, and the bytes then available are
            // read and dropped without checking the status line.
            if (Session.connectMode == 3) {
                // 通过 HTTP 代理 CONNECT
                this.connection = (StreamConnection) Connector.open("socket://" + Session.gateway);
                this.output = this.connection.openOutputStream();
                this.input = this.connection.openInputStream();

                String req = "CONNECT " + Session.socketHosts[this.serverIndex] + " HTTP/1.1\r\n\r\n";
                this.output.write(req.getBytes());
                this.output.flush();

                int avail;
                int waited = 0;
                while ((avail = this.input.available()) <= 0) {
                    if (++waited > 200) throw new IOException("no reply to CONNECT");
                    sleep(50L);
                }
                byte[] discard = new byte[avail];
                this.input.read(discard);
            } else {
                // Other modes open a socket directly to the chosen host.
                System.out.println("proxy " + Session.socketHosts[this.serverIndex]);
                this.connection = (StreamConnection) Connector.open("socket://" + Session.socketHosts[this.serverIndex]);
                this.output = this.connection.openOutputStream();
                this.input = this.connection.openInputStream();
            }

            // Both paths then send a CONNECT line naming Session.path, followed by a fixed byte
            // sequence ending in a newline, before the sender and receiver take over.
            String req = "CONNECT " + Session.path + "\n";
            this.output.write(req.getBytes());
            this.output.flush();

            this.output.write(-128);
            this.output.write(94);
            this.output.write(117);
            this.output.write(94);
            this.output.write(-128);
            this.output.write("kawa".getBytes());
            this.output.write(10);
            this.output.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeAll();
            return false;
        }
    }

    private void sendLoop() {
        try {
            // Drains the whole outbox, each message as UTF-8 plus a newline, flushes once per
            // batch and checks again every 50 ms.
            while (Session.activeThread == this.owner) {
                if (Session.outbox.size() > 0) {
                    while (Session.outbox.size() > 0) {
                        String msg = (String) Session.outbox.elementAt(0);
                        this.output.write(msg.getBytes("UTF-8"));
                        this.output.write(10);
                        System.out.println("send: " + msg);
                        Session.outbox.removeElementAt(0);
                    }
                    this.output.flush();
                }
                sleep(50L);
            }
        } catch (Exception e) {
            // A write failure reports the link as lost; because onDisconnect clears
            // Session.activeThread, this also stops the receiver.
            e.printStackTrace();
            onDisconnect();
        }
        closeAll();
    }

    private void receiveLoop() {
        int len = 0;
        // Returns before reading anything when Guard.isHalted() is true.
        if (Guard.isHalted()) return;

        try {
            int i = 0;
            while (true) {
                if (Session.activeThread != this.owner) break;

                // Starts a new frame. A read may return only one header byte, in which case the
                // second is read separately; a result of -1 means the peer closed, and the link is
                // reported lost.
                if (this.buffer == null) {
                    this.header = new byte[2];
                    if ((i = this.input.read(this.header)) == 1) {
                        i = this.input.read(this.header, 1, 1) + 1;
                    }
                    if (i != 2) {
                        if (i == -1) {
                            onDisconnect();
                            break;
                        }
                        Thread.sleep(50L);
                        continue;
                    }
                    // The little-endian length XORed with 0xA5A5 gives the frame size. Example:
                    // header bytes 0xA7 0xA5 make 0xA5A7, and 0xA5A7 ^ 0xA5A5 = 2.
                    len = (0xFF & this.header[0]) + ((0xFF & this.header[1]) << 8);
                    this.buffer = new byte[len ^ 0xA5A5];
                    this.bufferPos = 0;
                }

                // Reads until the frame is full or the stream ends, pausing 10 ms between partial
                // reads.
                if (this.bufferPos < this.buffer.length) {
                    while ((i = this.input.read(this.buffer, this.bufferPos,
                            this.buffer.length - this.bufferPos)) != -1) {
                        this.bufferPos += i;
                        if (this.bufferPos >= this.buffer.length) break;
                        Thread.sleep(10L);
                    }
                }

                // A full frame is decoded with header[0] as key and dispatched. A short one is
                // dropped, and the next header read then meets the end of the stream.
                if (this.bufferPos >= this.buffer.length) {
                    Session.decode(this.buffer, this.header[0]);
                    dispatch(this.buffer);
                    this.buffer = null;
                    sleep(10L);
                } else {
                    this.buffer = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            onDisconnect();
        }
        closeAll();
    }

    /** 通信中断，标记待退出状态 */
    private void onDisconnect() {
        if (Guard.isHalted()) return;
        // Only a thread whose owner is still active reports the loss, so the second of sender and
        // receiver to fail adds no message. It sets Session.state to -1, queues either the relogin
        // text or a fixed quit prompt, and clears activeThread so the loops tied to this owner
        // end.
        if (Session.activeThread == this.owner) {
            Session.state = -1;
            String msg = Session.config.reloginEnabled ? Session.getText("relogin") : "<pmg(c:[\u001b<quitgame]\u786E\u5B9A|)>\u8FDE\u63A5\u4E2D\u65AD\uFF0C\u9000\u51FA\u7A0B\u5E8F\u3002";
            Session.inbox.addElement(msg);
            Session.activeThread = null;
        }
    }

    private void closeAll() {
        // Closes socket, input and output in that order, nulling each so a later call skips it.
        try {
            if (this.connection != null) { this.connection.close(); this.connection = null; }
            if (this.input != null) { this.input.close(); this.input = null; }
            if (this.output != null) { this.output.close(); this.output = null; }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── 数据包分发 ──

    /**
     * 解析接收缓冲区内的一个或多个消息包。
     * <p>
     * 分发规则：
     * <table>
     *   <tr><td>byte[0] 不在 0..8 内</td><td>以 \n 结尾的 UTF-8 文本消息</td></tr>
     *   <tr><td>byte[2]==0x7F</td><td>地图数据</td></tr>
     *   <tr><td>byte[2]==0x7E</td><td>图片数据</td></tr>
     *   <tr><td>byte[2]==0x7D</td><td>频道数据</td></tr>
     *   <tr><td>byte[2]==0x7C</td><td>航海图数据</td></tr>
     *   <tr><td>其他</td><td>普通消息包（byte[0:1] = length, byte[2] = cmd）</td></tr>
     * </table>
     */
    private void dispatch(byte[] data) {
        int offset = 0;
        int len;
        byte[] packet;

        // A frame needs at least three bytes, two for length and one for the command, so the loop
        // stops when fewer remain.
        while (offset < data.length - 2) {
            // A first byte outside 0..8 cannot be the high byte of a binary frame length, so the
            // bytes up to the next newline are taken as text; with no newline left, the rest of
            // the buffer is ignored.
            if (data[offset] < 0 || data[offset] > 8) {
                // 起始字节不在 0..8 内 → 提取以\n结尾的文本消息
                len = offset;
                while (len < data.length && data[len] != 10) len++;
                if (len >= data.length) break;

                // Only lines starting with a byte above 8, or with a UTF-8 lead byte 0xC0 to 0xEF
                // (-64 to -17 as signed bytes), are queued; other lines are skipped but still
                // consumed up to their newline.
                if ((data[offset] <= -17 && data[offset] >= -64) || data[offset] > 8) {
                    packet = new byte[len - offset];
                    System.arraycopy(data, offset, packet, 0, packet.length);
                    String text;
                    try {
                        text = new String(packet, "UTF-8");
                    } catch (Exception e) {
                        text = new String(packet);
                    }
                    System.out.println("received:" + text);
                    Session.inbox.addElement(text.trim());
                }
                offset = len + 1;
            } else if (data[offset + 2] == 127) {
                offset = loadMap(data, offset + 3);
            } else if (data[offset + 2] == 126) {
                offset = loadImage(data, offset + 3);
            } else if (data[offset + 2] == 125) {
                offset = loadChannels(data, offset + 3);
            } else if (data[offset + 2] == 124) {
                offset = loadPilotMap(data, offset + 3);
            } else {
                // 普通消息包
                len = 2 + data[offset] * 256 + (data[offset + 1] & 255);
                System.out.println("received:byte cmd " + data[offset + 2]);
                if (offset + len > this.buffer.length) break;
                packet = new byte[len];
                System.arraycopy(data, offset, packet, 0, packet.length);
                Session.inbox.addElement(packet);
                offset += len;
            }
        }
        // Counted once per dispatched payload; pollServer sends it as the sn query on the next
        // request.
        Session.sequence++;
    }

    /** 解析图片数据并存入图片缓存 */
    private static int loadImage(byte[] data, int offset) {
        String name = null;
        Image img = null;
        byte[] buf;

        int i;
        for (i = offset; i < data.length && data[i] != 0; i++) { /* scan name */ }

        // A one-byte name clears the whole image cache instead of adding an image; parsing resumes
        // after that byte and its terminator.
        if (i == offset + 1) {
            // 名称只有一个字节 → 清空图片缓存
            Session.images.clear();
            offset = i + 1;
        } else {
            // The name terminator must be followed by a two-byte little-endian image length. A
            // short buffer or an oversized length returns data.length, which ends dispatch.
            if (i + 3 > data.length) return data.length;
            buf = new byte[i - offset];
            System.arraycopy(data, offset, buf, 0, buf.length);
            name = new String(buf);

            offset = i + 1;
            // Example: bytes 0x10 0x02 give 16 + 512 = 528 image bytes.
            int len = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
            offset += 2;
            if (len > data.length - offset) return data.length;
            // The decoded image is stored under its name.
            img = Image.createImage(data, offset, len);
            offset += len;

            Session.images.put(name, img);
        }
        return offset;
    }

    /** 解析地图数据并缓存 */
    private static int loadMap(byte[] data, int offset) {
        int i;
        // Layout is name, zero byte, two-byte little-endian length, then map bytes.
        for (i = offset; i < data.length && data[i] != 0; i++) { /* scan name */ }
        // Both bounds checks come before any change, so a truncated map leaves Session.mapName and
        // mapData as they were and returns data.length.
        if (i + 3 > data.length) return data.length;
        int len = (data[i + 1] & 255) + ((data[i + 2] & 255) << 8);
        if (len > data.length - (i + 3)) return data.length;

        byte[] buf = new byte[i - offset];
        System.arraycopy(data, offset, buf, 0, buf.length);
        Session.mapName = new String(buf);
        offset = i + 1;

        offset += 2;
        buf = new byte[len];
        System.arraycopy(data, offset, buf, 0, buf.length);
        // Session.mapData gets its own copy of the map bytes, separate from the receive buffer.
        Session.mapData = buf;
        offset += len;

        System.out.println("pushed map " + Session.mapName + "(" + len + ")");
        return offset;
    }

    /** 解析频道数据并缓存 */
    private static int loadChannels(byte[] data, int offset) {
        if (offset >= data.length) return data.length;
        // The count is a signed byte, so a value of 0x80 or more is negative and no entries are
        // read.
        int count = data[offset];
        offset++;

        // Each entry is a two-byte little-endian length, a two-byte little-endian id and that many
        // data bytes, stored under the id as a decimal string. Example: 03 00 07 00 then three
        // bytes stores them under "7". A truncated entry sets offset to data.length, ending
        // dispatch.
        for (int i = 0; i < count; i++) {
            if (offset + 4 > data.length) {
                offset = data.length;
                break;
            }
            int len = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
            int id = (data[offset + 2] & 255) + ((data[offset + 3] & 255) << 8);
            if (len > data.length - offset - 4) {
                offset = data.length;
                break;
            }
            String key = id + "";
            byte[] buf = new byte[len];
            System.arraycopy(data, offset + 4, buf, 0, buf.length);
            offset += buf.length + 4;
            ChannelStore.put(key, buf);
            System.out.println("pushed ch " + key);
        }
        // ChannelStore.active is reset even when no entry was read.
        ChannelStore.active = null;
        return offset;
    }

    /** 解析航海图数据并缓存 */
    private static int loadPilotMap(byte[] data, int offset) {
        PilotMap map = new PilotMap();
        byte[] buf;
        int i;
        for (i = offset; i < data.length && data[i] != 0; i++) { /* scan name */ }
        // After the name's zero terminator come width, height, two attribute bytes and a payload
        // length, eight bytes in all. The terminator and these eight must exist before any are
        // read.
        if (i + 9 > data.length) return data.length;

        buf = new byte[i - offset];
        System.arraycopy(data, offset, buf, 0, buf.length);
        String name = new String(buf);
        map.name = name;

        offset = i + 1;
        // Width and height are little-endian; for example 0x40 0x00 gives 64.
        int mw = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
        int mh = (data[offset + 2] & 255) + ((data[offset + 3] & 255) << 8);
        map.attributes = new byte[2];
        map.attributes[0] = data[offset + 4];
        map.attributes[1] = data[offset + 5];

        offset += 6;
        int len = (data[offset] & 255) + ((data[offset + 1] & 255) << 8);
        offset += 2;
        // An oversized payload length returns data.length before anything is copied.
        if (len > data.length - offset) return data.length;
        buf = new byte[len];
        System.arraycopy(data, offset, buf, 0, buf.length);
        // load receives the payload with the width and height, and a false result drops the map
        // object.
        if (!map.load(buf, mw, mh)) {
            map = null;
        }
        offset += len;

        System.out.println("got pilot map " + name + "(" + len + ")");
        return offset;
    }
}
