/*
 * Stand-in for the operator's head-end, which can't be had here: its DNS server, its profile web
 * service, the Infocast carousel and the DVBSTP carousels of SD&S and the EPG. For the tests only:
 * it serves on 127.0.0.1 what a test hands it, computing every packet from that, until it is
 * closed (and for ten minutes at the most).
 */
package headend;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class HeadEnd implements Closeable {
    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    private static final long LIFETIME_MS = 10 * 60 * 1000;
    private static final int INFOCAST_HEADER_LENGTH = 44;
    private static final int INFOCAST_PACKET_DATA = 512;
    private static final int DVBSTP_HEADER_LENGTH = 12;
    private static final int DVBSTP_SECTION_DATA = 1024;

    private final long deadline = System.currentTimeMillis() + LIFETIME_MS;
    private final List<Closeable> resources = new ArrayList<>();
    private final Map<Integer, AtomicReference<List<byte[]>>> carousels = new HashMap<>();
    private volatile boolean closed;

    /** An Infocast file: its type, precoding, name and bytes. */
    public static final class InfocastFile {
        final int type, precoding;
        final String name;
        final byte[] bytes;

        public InfocastFile(int type, int precoding, String name, byte[] bytes) {
            this.type = type;
            this.precoding = precoding;
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** A DVBSTP segment: payload ID, segment ID, version and bytes. */
    public static final class Segment {
        final int payloadId, segmentId, version;
        final byte[] bytes;

        public Segment(int payloadId, int segmentId, int version, byte[] bytes) {
            this.payloadId = payloadId;
            this.segmentId = segmentId;
            this.version = version;
            this.bytes = bytes;
        }

        public Segment(int payloadId, int segmentId, int version, String text) {
            this(payloadId, segmentId, version, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A UDP port of this machine that nothing uses now. */
    public static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private boolean running() {
        return !closed && System.currentTimeMillis() < deadline;
    }

    /** DNS on UDP 127.0.0.1:53: an A query for one of the names answers 127.0.0.1, any other name NXDOMAIN. */
    public void dns(String... names) throws IOException {
        List<Name> known = new ArrayList<>();
        for (String name : names) {
            known.add(Name.fromString(name, Name.root));
        }
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCALHOST, 53));
        socket.setSoTimeout(200);
        resources.add(socket);
        start(() -> {
            byte[] buffer = new byte[512];
            while (running()) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(request);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Message query = new Message(Arrays.copyOf(buffer, request.getLength()));
                Record question = query.getQuestion();
                Message response = new Message(query.getHeader().getID());
                response.getHeader().setFlag(Flags.QR);
                response.getHeader().setFlag(Flags.AA);
                response.addRecord(question, Section.QUESTION);
                if (question.getType() == Type.A && known.contains(question.getName())) {
                    response.addRecord(new ARecord(question.getName(), DClass.IN, 60, LOCALHOST), Section.ANSWER);
                } else if (!known.contains(question.getName())) {
                    response.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] answer = response.toWire();
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        });
    }

    /**
     * The profile web service: GET /appserver/mvtv.do?action=getClientProfile and getPlatformProfile, on
     * the given port or, for 0, a free one. Returns its port.
     */
    public int profiles(int port, String clientProfile, String platformProfile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(LOCALHOST, port), 0);
        server.createContext("/appserver/mvtv.do", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String body = "action=getClientProfile".equals(query) ? clientProfile
                    : "action=getPlatformProfile".equals(query) ? platformProfile : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        resources.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    /**
     * Infocast packets to 127.0.0.1:port, over and over: a 44-byte header (type, precoding, packet
     * number from 1, total packets, the NUL-padded 30-byte name, dynamic head info), the data, and
     * the data's CRC-32 for the CRC-32 precodings (0x0004, 0x4000).
     */
    public void infocast(int port, InfocastFile... files) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        for (InfocastFile file : files) {
            int total = Math.max(1, (file.bytes.length + INFOCAST_PACKET_DATA - 1) / INFOCAST_PACKET_DATA);
            for (int number = 1; number <= total; number++) {
                int from = (number - 1) * INFOCAST_PACKET_DATA;
                int length = Math.min(INFOCAST_PACKET_DATA, file.bytes.length - from);
                boolean crc = file.precoding == 0x0004 || file.precoding == 0x4000;
                byte[] packet = new byte[INFOCAST_HEADER_LENGTH + length + (crc ? 4 : 0)];
                put(packet, 0, file.type, 2);
                put(packet, 2, file.precoding, 2);
                put(packet, 4, number, 4);
                put(packet, 8, total, 4);
                byte[] name = file.name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(name, 0, packet, 12, Math.min(name.length, 30));
                System.arraycopy(file.bytes, from, packet, INFOCAST_HEADER_LENGTH, length);
                if (crc) {
                    CRC32 checksum = new CRC32();
                    checksum.update(file.bytes, from, length);
                    put(packet, INFOCAST_HEADER_LENGTH + length, (int) checksum.getValue(), 4);
                }
                packets.add(packet);
            }
        }
        carousel(port, packets);
    }

    /** The segments as DVBSTP sections to 127.0.0.1:port, over and over; a later call replaces them. */
    public void dvbstp(int port, Segment... segments) throws IOException {
        List<byte[]> sections = new ArrayList<>();
        for (Segment segment : segments) {
            int last = Math.max(0, (segment.bytes.length - 1) / DVBSTP_SECTION_DATA);
            for (int number = 0; number <= last; number++) {
                int from = number * DVBSTP_SECTION_DATA;
                int length = Math.min(DVBSTP_SECTION_DATA, segment.bytes.length - from);
                byte[] section = new byte[DVBSTP_HEADER_LENGTH + length];
                // Bytes 0 and 11 stay zero, so each section has header version 0, no encryption,
                // the CRC flag clear (and so no CRC after the data), no compression, no provider
                // ID and no private header, whereas DVBSTP lets a sender set each of these.
                put(section, 1, segment.bytes.length, 3);
                put(section, 4, segment.payloadId, 1);
                put(section, 5, segment.segmentId, 2);
                put(section, 7, segment.version, 1);
                put(section, 8, number << 12 | last, 3);
                System.arraycopy(segment.bytes, from, section, DVBSTP_HEADER_LENGTH, length);
                sections.add(section);
            }
        }
        carousel(port, sections);
    }

    /** The datagrams to 127.0.0.1:port, over and over until closed; a later call for the port replaces them. */
    public synchronized void carousel(int port, List<byte[]> datagrams) throws IOException {
        AtomicReference<List<byte[]>> current = carousels.get(port);
        if (current != null) {
            current.set(datagrams);
            return;
        }
        AtomicReference<List<byte[]>> carousel = new AtomicReference<>(datagrams);
        carousels.put(port, carousel);
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCALHOST, 0));
        resources.add(socket);
        start(() -> {
            while (running()) {
                for (byte[] datagram : carousel.get()) {
                    socket.send(new DatagramPacket(datagram, datagram.length, LOCALHOST, port));
                }
                sleep();
            }
        });
    }

    private static void put(byte[] buffer, int offset, int value, int length) {
        for (int i = length - 1; i >= 0; i--, value >>>= 8) {
            buffer[offset + i] = (byte) value;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                if (running()) {
                    e.printStackTrace();
                }
            }
        }, "head-end");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        closed = true;
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
