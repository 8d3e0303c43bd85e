/*
 * Stand-in for the BitTorrent DHT, which can't be reached here: one node on 127.0.0.1 (UDP) that
 * answers the bencoded KRPC queries the app sends: ping, find_node, get_peers, announce_peer, get
 * and put. It stores announced peers and put items; a mutable item is kept only when its Ed25519
 * signature over "salt/seq/v" checks and its seq is not older than the stored one.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public final class DhtStandIn {

    final byte[] id = new byte[20];
    /** Stored items by hex target: the reply fields (v, and k, seq, sig for mutable items). */
    final Map<String, TreeMap<String, Object>> items = new HashMap<>();
    final Map<String, LinkedHashSet<InetSocketAddress>> peers = new HashMap<>();
    private DatagramSocket socket;

    void start(int port) throws Exception {
        new java.security.SecureRandom().nextBytes(id);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::serve, "dht-stand-in");
        t.setDaemon(true);
        t.start();
    }

    void stop() { if (socket != null) socket.close(); }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                Object msg = decode(Arrays.copyOf(p.getData(), p.getLength()), new int[]{0});
                if (!(msg instanceof Map)) continue;
                byte[] reply = answer((Map<?, ?>) msg, (InetSocketAddress) p.getSocketAddress());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception ignored) {
                // a malformed packet is dropped, as a real node does
            }
        }
    }

    synchronized byte[] answer(Map<?, ?> msg, InetSocketAddress from) throws Exception {
        if (!"q".equals(str(msg.get("y")))) return null;
        String q = str(msg.get("q"));
        Map<?, ?> a = msg.get("a") instanceof Map ? (Map<?, ?>) msg.get("a") : new HashMap<>();
        TreeMap<String, Object> r = new TreeMap<>();
        r.put("id", id);
        // The token depends only on the asker's address and this node's id, so it never expires,
        // unlike BEP 5 nodes, which stop accepting a token after some minutes.
        byte[] token = token(from);
        switch (q) {
            case "ping":
            case "find_node":
                // Always an empty nodes string, unlike a real node, which answers find_node and
                // get_peers with the closest nodes it knows.
                r.put("nodes", new byte[0]);
                break;
            case "get_peers": {
                r.put("token", token);
                r.put("nodes", new byte[0]);
                List<Object> values = new ArrayList<>();
                for (InetSocketAddress s : peers.getOrDefault(hex((byte[]) a.get("info_hash")), new LinkedHashSet<>())) {
                    values.add(compact(s));
                }
                if (!values.isEmpty()) r.put("values", values);
                break;
            }
            case "announce_peer": {
                if (!Arrays.equals(token, (byte[]) a.get("token"))) return error(msg, 203, "bad token");
                int port = a.get("implied_port") instanceof Long && (Long) a.get("implied_port") == 1
                        ? from.getPort() : ((Long) a.get("port")).intValue();
                // Peers, like put items, stay for the life of the process, where real nodes drop
                // them after a time.
                peers.computeIfAbsent(hex((byte[]) a.get("info_hash")), k -> new LinkedHashSet<>())
                        .add(new InetSocketAddress(from.getAddress(), port));
                break;
            }
            case "get": {
                r.put("token", token);
                r.put("nodes", new byte[0]);
                // The seq argument of get is ignored, whereas BEP 44 leaves out v when the stored
                // seq is not newer than the one asked for.
                TreeMap<String, Object> item = items.get(hex((byte[]) a.get("target")));
                if (item != null) r.putAll(item);
                break;
            }
            case "put": {
                if (!Arrays.equals(token, (byte[]) a.get("token"))) return error(msg, 203, "bad token");
                // None of BEP 44's other put checks are made here: no 205 for a v over 1000 bytes,
                // no 207 for a salt over 64 bytes and no 301 for a cas mismatch.
                byte[] v = encode(a.get("v"));
                TreeMap<String, Object> item = new TreeMap<>();
                item.put("v", a.get("v"));
                String target;
                if (a.get("k") instanceof byte[]) {
                    byte[] k = (byte[]) a.get("k");
                    byte[] salt = a.get("salt") instanceof byte[] ? (byte[]) a.get("salt") : new byte[0];
                    long seq = (Long) a.get("seq");
                    byte[] sig = (byte[]) a.get("sig");
                    if (k.length != 32 || sig == null || sig.length != 64 || !verify(k, sig, signed(salt, seq, v))) {
                        return error(msg, 206, "invalid signature");
                    }
                    target = hex(sha1(k, salt));
                    TreeMap<String, Object> old = items.get(target);
                    if (old != null && (Long) old.get("seq") > seq) return error(msg, 302, "sequence number less than current");
                    item.put("k", k);
                    item.put("seq", seq);
                    item.put("sig", sig);
                } else {
                    target = hex(sha1(v, new byte[0]));
                }
                items.put(target, item);
                break;
            }
            default:
                return error(msg, 204, "Method Unknown");
        }
        TreeMap<String, Object> out = new TreeMap<>();
        out.put("t", msg.get("t"));
        out.put("y", "r");
        out.put("r", r);
        return encode(out);
    }

    private byte[] error(Map<?, ?> msg, long code, String text) throws Exception {
        TreeMap<String, Object> out = new TreeMap<>();
        out.put("t", msg.get("t"));
        out.put("y", "e");
        out.put("e", Arrays.asList(code, text));
        return encode(out);
    }

    /** The write token: a hash of the asker's address and this node's id. */
    private byte[] token(InetSocketAddress from) throws Exception {
        return Arrays.copyOf(sha1(from.getAddress().getAddress(), id), 8);
    }

    static byte[] signed(byte[] salt, long seq, byte[] v) {
        String head = (salt.length > 0 ? "4:salt" + salt.length + ":" : "");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
        if (salt.length > 0) o.writeBytes(salt);
        o.writeBytes(("3:seqi" + seq + "e1:v").getBytes(StandardCharsets.ISO_8859_1));
        o.writeBytes(v);
        return o.toByteArray();
    }

    static boolean verify(byte[] key, byte[] sig, byte[] data) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(false, new Ed25519PublicKeyParameters(key, 0));
        s.update(data, 0, data.length);
        return s.verifySignature(sig);
    }

    static byte[] sha1(byte[] a, byte[] b) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(a);
        md.update(b);
        return md.digest();
    }

    static byte[] compact(InetSocketAddress s) {
        byte[] ip = s.getAddress().getAddress();
        byte[] out = Arrays.copyOf(ip, ip.length + 2);
        out[ip.length] = (byte) (s.getPort() >> 8);
        out[ip.length + 1] = (byte) s.getPort();
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null) for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String str(Object o) { return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.ISO_8859_1) : null; }

    // ---- bencode ---------------------------------------------------------------------------

    static Object decode(byte[] b, int[] pos) {
        char c = (char) b[pos[0]];
        if (c == 'i') {
            int end = indexOf(b, 'e', pos[0]);
            long v = Long.parseLong(new String(b, pos[0] + 1, end - pos[0] - 1, StandardCharsets.US_ASCII));
            pos[0] = end + 1;
            return v;
        }
        if (c == 'l' || c == 'd') {
            pos[0]++;
            List<Object> list = new ArrayList<>();
            TreeMap<String, Object> map = new TreeMap<>();
            while (b[pos[0]] != 'e') {
                if (c == 'l') list.add(decode(b, pos));
                else map.put(str(decode(b, pos)), decode(b, pos));
            }
            pos[0]++;
            return c == 'l' ? list : map;
        }
        int colon = indexOf(b, ':', pos[0]);
        int len = Integer.parseInt(new String(b, pos[0], colon - pos[0], StandardCharsets.US_ASCII));
        pos[0] = colon + 1 + len;
        return Arrays.copyOfRange(b, colon + 1, colon + 1 + len);
    }

    private static int indexOf(byte[] b, char c, int from) {
        for (int i = from; i < b.length; i++) if (b[i] == c) return i;
        throw new IllegalArgumentException("truncated");
    }

    static byte[] encode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(o, out);
        return out.toByteArray();
    }

    private static void encode(Object o, ByteArrayOutputStream out) {
        if (o instanceof Long || o instanceof Integer) {
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else if (o instanceof String || o instanceof byte[]) {
            byte[] b = o instanceof String ? ((String) o).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) o;
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        } else if (o instanceof List) {
            out.write('l');
            for (Object x : (List<?>) o) encode(x, out);
            out.write('e');
        } else if (o instanceof Map) {
            out.write('d');
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) o).entrySet()) {
                encode(String.valueOf(e.getKey()), out);
                encode(e.getValue(), out);
            }
            out.write('e');
        } else {
            throw new IllegalArgumentException("cannot bencode " + o);
        }
    }
}
