/*
 * Speaks the bencoded UDP query protocol of the BitTorrent DHT. iterativeFind walks from seed
 * addresses toward a 20-byte target by XOR distance and collects peer addresses, write tokens and
 * a signature-checked mutable item into a DownloadBuffer. putItem and queryNodes then send a store
 * query to the closest nodes that replied. Packets come either from an owned socket or from a
 * queue fed by the owner of a shared socket, and the constructor picks which. The 16-bit
 * transaction counter persists across calls on one instance and ties each reply back to its
 * pending node.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.ints.Codec;

public final class DhtClient implements Closeable {
    public final DatagramSocket socket;
    public final byte[] nodeId = new byte[20];
    /**
     * When non-null, received packets are taken from this queue instead of from socket.receive. It
     * is null only with the self-owned-socket constructor.
     */
    public final ArrayBlockingQueue queue;
    /**
     * close() closes only an owned socket; a shared socket is left open for its owner.
     */
    public final boolean ownsSocket;
    public int transactionCounter;
    /**
     * Address-family filter for seed and learned nodes: 0 accepts both families, 6 accepts only
     * IPv6, and any other value accepts only IPv4.
     */
    public int ipVersion;

    /**
     * Opens its own socket with a 200 ms receive timeout. This makes receiveMessage return null
     * regularly, so the loop deadlines get rechecked. The node id and the starting transaction
     * number are random.
     */
    public DhtClient() throws SocketException {
        SecureRandom random = new SecureRandom();
        transactionCounter = random.nextInt(65536);
        socket = new DatagramSocket();
        socket.setSoTimeout(200);
        queue = null;
        ownsSocket = true;
        random.nextBytes(nodeId);
    }

    /**
     * Uses another owner's socket. The first 20 bytes of the given id are copied, and the queue is
     * emptied so leftover packets can't match new transactions.
     */
    public DhtClient(DatagramSocket socket, ArrayBlockingQueue queue, byte[] nodeId) {
        this.transactionCounter = new SecureRandom().nextInt(65536);
        this.socket = socket;
        this.queue = queue;
        this.ownsSocket = false;
        System.arraycopy(nodeId, 0, this.nodeId, 0, 20);
        queue.clear();
    }

    /**
     * Reads a compact address: the last two bytes of the range are a big-endian port and the bytes
     * before them are the IP, so length 6 gives IPv4 and 18 gives IPv6. For example, port bytes
     * 0x1A 0xE1 give 6656 + 225 = 6881. Port 0, wildcard, loopback, multicast, bad lengths and
     * out-of-range offsets all return null.
     */
    public static InetSocketAddress decodeAddress(byte[] bytes, int offset, int length) {
        int portStart = offset + length;
        try {
            int hi = (bytes[portStart - 2] & 0xFF) << 8;
            int port = hi | (bytes[portStart - 1] & 0xFF);
            if (port == 0) {
                return null;
            }
            InetAddress addr = InetAddress.getByAddress(Arrays.copyOfRange(bytes, offset, portStart - 2));
            if (!addr.isAnyLocalAddress() && !addr.isLoopbackAddress() && !addr.isMulticastAddress()) {
                return new InetSocketAddress(addr, port);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Orders two ids by XOR distance to target, byte by byte from the most significant; a negative
     * result means a is closer. For example, target byte 0x10, a 0x11 and b 0x30 give 1 - 32 =
     * -31. A null id sorts after any non-null id.
     */
    public static int compareDistance(byte[] a, byte[] b, byte[] target) {
        if (a == null) {
            return b != null ? 1 : 0;
        } else if (b == null) {
            return -1;
        } else {
            for (int i = 0; i < 20; i++) {
                byte ta = a[i];
                byte tt = target[i];
                int diffA = (ta ^ tt) & 0xFF;
                int diffB = (tt ^ b[i]) & 0xFF;
                if (diffA != diffB) {
                    return diffA - diffB;
                }
            }
            return 0;
        }
    }

    /**
     * Inverse of decodeAddress: the raw IP bytes, then the port high byte, then the port low byte.
     */
    public static byte[] encodeAddress(InetSocketAddress address) {
        byte[] raw = address.getAddress().getAddress();
        byte[] result = Arrays.copyOf(raw, raw.length + 2);
        result[raw.length] = (byte) (address.getPort() >> 8);
        result[raw.length + 1] = (byte) address.getPort();
        return result;
    }

    /**
     * Deduplication key for nodes, made of the IP text and the port.
     */
    public static String addressKey(InetSocketAddress address) {
        return address.getAddress().getHostAddress() + "|" + address.getPort();
    }

    /**
     * A failure to get SHA-1 is rethrown unchecked.
     */
    public static byte[] sha1(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the bencoded bytes that a mutable item's signature covers: an optional salt entry,
     * then seq, then v with the value bencoded. For example, seq 5 with no salt gives 3:seqi5e1:v
     * followed by the encoded value, and a 3-byte salt puts 4:salt3: and the salt in front.
     */
    public static byte[] signablePayload(byte[] salt, long seq, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null or empty salt adds no salt entry.
        String saltPrefix = (salt == null || salt.length <= 0) ? "" : "4:salt" + salt.length + ":";
        byte[] prefixBytes = saltPrefix.getBytes(StandardCharsets.ISO_8859_1);
        out.write(prefixBytes, 0, prefixBytes.length);
        if (salt != null) {
            out.write(salt, 0, salt.length);
        }
        byte[] seqPart = ("3:seqi" + seq + "e1:v").getBytes(StandardCharsets.ISO_8859_1);
        out.write(seqPart, 0, seqPart.length);
        ByteArrayOutputStream vOut = new ByteArrayOutputStream();
        Bencode.encodeBencode(vOut, value);
        byte[] vBytes = vOut.toByteArray();
        out.write(vBytes, 0, vBytes.length);
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so no byte is lost. Values that aren't byte
     * arrays give null.
     */
    public static String bytesToString(Object obj) {
        if (obj instanceof byte[]) {
            return new String((byte[]) obj, StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /**
     * Big-endian 16-bit number from the first two bytes, used as the key in the pending maps.
     */
    public static int readTransactionId(byte[] bytes) {
        int hi = (bytes[0] & 0xFF) << 8;
        return hi | (bytes[1] & 0xFF);
    }

    /**
     * Rejects missing fields, or a signature that isn't exactly 64 bytes, before rebuilding the
     * signed payload. Any exception from Codec.verify counts as a failed check.
     */
    public static boolean verifyItem(byte[] key, byte[] salt, CachedPayload item) {
        if (item == null || item.signature == null || item.signature.length != 64 || item.value == null) {
            return false;
        }
        byte[] payload = signablePayload(salt, item.seq, item.value);
        try {
            return Codec.verify(item.signature, key, payload, payload.length);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (ownsSocket) {
            socket.close();
        }
    }

    /**
     * Sends the signed item to the nodes in search.chunks through queryNodes, which adds each
     * node's own token. Returns how many nodes replied within 2.5 s.
     */
    public int putItem(DownloadBuffer search, byte[] key, byte[] salt, CachedPayload item) {
        TreeMap<String, Object> args = new TreeMap<>();
        args.put("k", key);
        args.put("salt", salt);
        args.put("seq", item.seq);
        args.put("sig", item.signature);
        args.put("v", item.value);
        return queryNodes(search, "put", args, 2500L);
    }

    /**
     * Returns null when nothing arrived within about 200 ms or the thread was interrupted. Returns
     * an empty map for an undecodable or non-dictionary packet. Otherwise returns the decoded
     * dictionary, with the sender's address added under _from so callers can check who replied.
     */
    public Map receiveMessage() {
        try {
            DatagramPacket packet;
            if (queue != null) {
                packet = (DatagramPacket) queue.poll(200L, TimeUnit.MILLISECONDS);
                if (packet == null) {
                    return null;
                }
            } else {
                byte[] buf = new byte[2048];
                packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            int[] pos = new int[]{0};
            Object decoded = Bencode.decodeBencode(0, data, pos);
            // Bytes left over after one complete value make the packet invalid; the exception is
            // caught below and an empty map is returned.
            if (pos[0] != data.length) {
                throw new IllegalArgumentException("trailing data");
            } else if (!(decoded instanceof Map)) {
                return Collections.emptyMap();
            } else {
                Map map = (Map) decoded;
                map.put("_from", packet.getSocketAddress());
                return map;
            }
        } catch (SocketTimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Puts this node's id into the caller's args map and wraps it in a query envelope. TreeMap
     * keeps the dictionary keys sorted, as bencoding expects. Send failures propagate to the
     * caller.
     */
    public void sendQuery(InetSocketAddress address, byte[] txId, String method, TreeMap<String, Object> args)
            throws IOException {
        TreeMap<String, Object> packet = new TreeMap<>();
        args.put("id", nodeId);
        packet.put("a", args);
        packet.put("q", method);
        packet.put("t", txId);
        packet.put("y", "q");
        packet.put("ro", 1L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bencode.encodeBencode(out, packet);
        byte[] bytes = out.toByteArray();
        DatagramPacket datagram = new DatagramPacket(bytes, bytes.length, address);
        socket.send(datagram);
    }

    /**
     * Sends the query to at most 8 nodes from search.chunks that hold a token, then reads until
     * every node has answered or timeoutMs passes. Only r replies are counted, though error
     * replies still clear their node from pending. A node whose send fails is simply left out.
     */
    public int queryNodes(DownloadBuffer search, String method, TreeMap<String, Object> args, long timeoutMs) {
        int responses = 0;
        HashMap<Integer, PeerPacket> pending = new HashMap<>();
        for (PeerPacket peer : search.chunks) {
            if (pending.size() >= 8) {
                break;
            }
            if (peer.replyBuffer == null) {
                continue;
            }
            // + binds tighter than &, so this is (counter + 1) mod 65536; for example, 65535 wraps
            // to 0.
            int txNum = transactionCounter + 1 & 0xFFFF;
            this.transactionCounter = txNum;
            byte[] txId = new byte[]{(byte) (txNum >> 8), (byte) txNum};
            // Copied for each node so every query carries its own token without changing args.
            TreeMap<String, Object> queryArgs = new TreeMap<>(args);
            queryArgs.put("token", peer.replyBuffer);
            try {
                sendQuery(peer.address, txId, method, queryArgs);
                pending.put(readTransactionId(txId), peer);
            } catch (Exception e) {
            }
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!pending.isEmpty() && System.currentTimeMillis() < deadline) {
            Map<?, ?> msg = receiveMessage();
            if (msg != null && !msg.isEmpty() && msg.get("t") instanceof byte[]) {
                byte[] txId = (byte[]) msg.get("t");
                if (txId.length != 2) {
                    continue;
                }
                PeerPacket peer = pending.remove(readTransactionId(txId));
                if (peer != null && "r".equals(bytesToString(msg.get("y")))) {
                    responses++;
                }
            }
        }
        return responses;
    }

    /**
     * Queries the nodes closest to target, with at most 6 in flight and queueSize sends in total,
     * until the closest replies settle, nothing is left to ask, or timeoutMs passes. retryCount
     * acts as a state: 0 not asked, 1 awaiting a reply, 2 replied, 3 given up. readPos counts
     * queries sent and writePos counts replies matched.
     */
    public DownloadBuffer iterativeFind(byte[] target, String method, byte[] mutableKey, byte[] salt,
                                        ArrayList addresses, long timeoutMs, int queueSize) {
        LinkedHashMap<String, PeerPacket> nodes = new LinkedHashMap<>();
        for (Object obj : addresses) {
            InetSocketAddress addr = (InetSocketAddress) obj;
            if (addr != null && !addr.isUnresolved() && (ipVersion == 0
                    || addr.getAddress() instanceof Inet6Address == (ipVersion == 6))) {
                // Seed nodes have no id yet; an address listed twice is kept once.
                nodes.putIfAbsent(addressKey(addr), new PeerPacket(addr, null));
            }
        }
        HashMap<Integer, PeerPacket> pending = new HashMap<>();
        DownloadBuffer buffer = new DownloadBuffer();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            long now = System.currentTimeMillis();
            // Iterates over a copy so entries can be removed during the loop. A node silent for
            // more than 1.8 s is given up, so it no longer blocks the stopping test.
            for (Map.Entry<Integer, PeerPacket> entry : new ArrayList<>(pending.entrySet())) {
                if (now - ((PeerPacket) entry.getValue()).lastSeen > 1800L) {
                    ((PeerPacket) entry.getValue()).retryCount = 3;
                    pending.remove(entry.getKey());
                }
            }
            ArrayList<PeerPacket> sorted = new ArrayList<>(nodes.values());
            Collections.sort(sorted, new KeyComparator(target, 0));
            int checked = 0;
            int responded = 0;
            // Counts how many of the 8 closest nodes that haven't been given up have already
            // replied.
            for (PeerPacket peer : sorted) {
                if (peer.retryCount == 3) {
                    continue;
                }
                checked++;
                if (checked > 8) {
                    break;
                }
                if (peer.retryCount == 2) {
                    responded++;
                }
            }
            // Stops once all of those closest nodes have replied, nothing is outstanding, and at
            // least 8 replies have arrived overall. For example, 8 checked and 8 replied with
            // writePos 5 keeps searching.
            if (checked > 0 && responded == Math.min(8, checked) && pending.isEmpty() && buffer.writePos >= 8) {
                break;
            }
            int seen = 0;
            for (PeerPacket peer : sorted) {
                if (pending.size() >= 6 || buffer.readPos >= queueSize) {
                    break;
                }
                if (peer.retryCount == 3) {
                    continue;
                }
                seen++;
                if (peer.retryCount != 0) {
                    continue;
                }
                // Seed nodes without an id are always tried. A learned node ranked beyond the 14th
                // live candidate ends this sending round.
                if (peer.payload != null && seen > 14) {
                    break;
                }
                int txNum = transactionCounter + 1 & 0xFFFF;
                transactionCounter = txNum;
                byte[] txId = new byte[]{(byte) (txNum >> 8), (byte) txNum};
                TreeMap<String, Object> args = new TreeMap<>();
                // get queries name the key target and other methods name it info_hash. want asks
                // for both IPv4 and IPv6 node lists.
                args.put("get".equals(method) ? "target" : "info_hash", target);
                ArrayList<Object> want = new ArrayList<>();
                want.add("n4");
                want.add("n6");
                args.put("want", want);
                try {
                    sendQuery(peer.address, txId, method, args);
                } catch (Exception e) {
                    // A node that can't be sent to is given up at once.
                    peer.retryCount = 3;
                    continue;
                }
                peer.retryCount = 1;
                peer.lastSeen = System.currentTimeMillis();
                pending.put(readTransactionId(txId), peer);
                buffer.readPos++;
            }
            // With nothing outstanding and nothing left to send, the search ends.
            if (pending.isEmpty()) {
                break;
            }
            Map<?, ?> msg = receiveMessage();
            if (msg == null || msg.isEmpty() || !(msg.get("t") instanceof byte[])) {
                continue;
            }
            byte[] txId = (byte[]) msg.get("t");
            if (txId.length != 2) {
                continue;
            }
            PeerPacket peer = pending.get(readTransactionId(txId));
            if (peer == null) {
                continue;
            }
            Object from = msg.get("_from");
            // A reply must come from the address the query went to. Otherwise it is ignored, and
            // the node stays pending until it answers or expires.
            if (!peer.address.equals(from)) {
                continue;
            }
            pending.remove(readTransactionId(txId));
            peer.retryCount = 2;
            // The node counts as replied even when the message carries no r dictionary.
            buffer.writePos++;
            Object replyObj = msg.get("r");
            if (!(replyObj instanceof Map)) {
                continue;
            }
            Map<?, ?> reply = (Map) replyObj;
            if (reply.get("id") instanceof byte[] && ((byte[]) reply.get("id")).length == 20) {
                peer.payload = (byte[]) reply.get("id");
            }
            if (reply.get("token") instanceof byte[]) {
                peer.replyBuffer = (byte[]) reply.get("token");
            }
            for (String field : new String[]{"nodes", "nodes6"}) {
                if (!(reply.get(field) instanceof byte[])) {
                    continue;
                }
                byte[] nodeData = (byte[]) reply.get(field);
                // A compact node entry is a 20-byte id followed by a 6-byte IPv4 or 18-byte IPv6
                // address, which gives 26 and 38 bytes. Partial entries at the end are skipped,
                // and at most 800 nodes are kept.
                int entrySize = field.equals("nodes") ? 26 : 38;
                for (int off = 0; off + entrySize <= nodeData.length; off += entrySize) {
                    InetSocketAddress addr = decodeAddress(nodeData, off + 20, entrySize - 20);
                    if (addr != null && (ipVersion == 0 || addr.getAddress() instanceof Inet6Address == (ipVersion == 6)) && !nodes.containsKey(addressKey(addr)) && nodes.size() < 800) {
                        nodes.put(addressKey(addr), new PeerPacket(addr, Arrays.copyOfRange(nodeData, off, off + 20)));
                    }
                }
            }
            if (reply.get("values") instanceof List) {
                for (Object value : (List) reply.get("values")) {
                    if (!(value instanceof byte[])) {
                        continue;
                    }
                    byte[] data = (byte[]) value;
                    // Peer values must be compact IPv4 (6 bytes) or IPv6 (18 bytes) addresses; up
                    // to 300 are collected.
                    if (data.length != 6 && data.length != 18) {
                        continue;
                    }
                    InetSocketAddress addr = decodeAddress(data, 0, data.length);
                    if (addr != null && buffer.pendingKeys.size() < 300) {
                        buffer.pendingKeys.add(addr);
                    }
                }
            }
            // A mutable item is kept only if it answers for mutableKey, passes verifyItem with the
            // same salt, and has a higher seq than the item already held, so the newest valid
            // version wins.
            if (mutableKey != null && reply.get("v") instanceof byte[] && reply.get("sig") instanceof byte[]
                    && reply.get("seq") instanceof Long && reply.get("k") instanceof byte[]
                    && Arrays.equals((byte[]) reply.get("k"), mutableKey)) {
                CachedPayload item = new CachedPayload((byte[]) reply.get("v"), (Long) reply.get("seq"),
                        (byte[]) reply.get("sig"));
                if (verifyItem(mutableKey, salt, item) && (buffer.buffer == null || item.seq > buffer.buffer.seq)) {
                    buffer.buffer = item;
                }
            }
        }
        // Keeps up to 20 nodes that replied and sent a valid id, in KeyComparator order;
        // queryNodes and putItem later use these as their targets.
        ArrayList<PeerPacket> sorted = new ArrayList<>(nodes.values());
        Collections.sort(sorted, new KeyComparator(target, 1));
        for (PeerPacket peer : sorted) {
            if (peer.retryCount == 2 && peer.payload != null && buffer.chunks.size() < 20) {
                buffer.chunks.add(peer);
            }
        }
        return buffer;
    }
}
