/*
 * Supplies ALPN through the standard SSLParameters and SSLSocket application-protocol calls. A
 * static initializer decides once whether the runtime offers them. It parses
 * java.specification.version and requires 9 or higher, or, when that value is not a plain integer,
 * probes SSLSocket by reflection. configureTlsExtensions advertises protocols before the
 * handshake, and getSelectedProtocol reads the negotiated one afterwards.
 */
package app.updater;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

import okhttp3.Protocol;
import okhttp3.internal.platform.Platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public final class AlpnPlatform extends Platform {
    public static final boolean alpnSupported;

    static {
        boolean supported = true;
        Integer version = null;
        String property = System.getProperty("java.specification.version");
        // Parses the specification version as a base-10 int, leaving it null when malformed
        parse:
        if (property != null) {
            CharsKt.checkRadix(10);
            int length = property.length();
            if (length == 0) {
                break parse;
            }
            char firstChar = property.charAt(0);
            // Digits are accumulated as negative numbers so that Integer.MIN_VALUE fits. The limit
            // is -Integer.MAX_VALUE for unsigned or plus-signed input and Integer.MIN_VALUE after
            // a minus sign.
            int limit = -2147483647;
            int index;
            boolean negative;
            // A first character below '0' is treated as a sign. A sign alone, or any other such
            // character, gives no number.
            if (Intrinsics.compare(firstChar, 48) < 0) {
                if (length == 1) {
                    break parse;
                }
                if (firstChar == '-') {
                    limit = Integer.MIN_VALUE;
                    negative = true;
                } else if (firstChar == '+') {
                    negative = false;
                } else {
                    break parse;
                }
                index = 1;
            } else {
                index = 0;
                negative = false;
            }
            int result = 0;
            int limitBeforeMul = -59652323;
            while (index < length) {
                int digit = Character.digit((int) property.charAt(index), 10);
                if (digit < 0) {
                    break parse;
                }
                // The first time result goes below this bound, the bound is tightened to limit /
                // 10. Going below that as well means multiplying by 10 would overflow.
                if (result < limitBeforeMul) {
                    if (limitBeforeMul != -59652323) {
                        break parse;
                    }
                    limitBeforeMul = limit / 10;
                    if (result < limitBeforeMul) {
                        break parse;
                    }
                }
                result *= 10;
                // Checks that subtracting the digit stays at or above the limit. Example: "17"
                // steps through 0, -1, -10, -17, and negation gives 17. "1.8" stops at '.' and
                // leaves version null.
                if (result < limit + digit) {
                    break parse;
                }
                result -= digit;
                index++;
            }
            version = negative ? Integer.valueOf(result) : Integer.valueOf(-result);
        }
        if (version != null) {
            if (version.intValue() < 9) {
                supported = false;
            }
        } else {
            // Used only when the version could not be parsed: support is decided by whether
            // getApplicationProtocol exists.
            try {
                SSLSocket.class.getMethod("getApplicationProtocol", null);
            } catch (NoSuchMethodException unused) {
                supported = false;
            }
        }
        alpnSupported = supported;
    }

    /**
     * Drops HTTP_1_0 so it is never advertised and maps the rest, in order, to their protocol
     * strings. getSSLParameters returns a copy, so setSSLParameters is needed for the list to
     * reach the socket.
     */
    @Override
    public final void configureTlsExtensions(SSLSocket socket, String hostname, List protocols) {
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        SSLParameters sslParameters = socket.getSSLParameters();
        ArrayList arrayList = new ArrayList();
        Iterator it = protocols.iterator();
        while (it.hasNext()) {
            Protocol protocol = (Protocol) it.next();
            if (protocol != Protocol.HTTP_1_0) {
                arrayList.add(protocol);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            arrayList2.add(((Protocol) it2.next()).toString());
        }
        sslParameters.setApplicationProtocols((String[]) arrayList2.toArray(new String[0]));
        socket.setSSLParameters(sslParameters);
    }

    /**
     * Returns null in three cases: the socket cannot report ALPN (UnsupportedOperationException),
     * no handshake has chosen a protocol yet (null), or none was negotiated (empty string).
     */
    @Override
    public final String getSelectedProtocol(SSLSocket socket) {
        String applicationProtocol;
        try {
            applicationProtocol = socket.getApplicationProtocol();
        } catch (UnsupportedOperationException unused) {
            return null;
        }
        if (applicationProtocol == null || applicationProtocol.equals("")) {
            return null;
        }
        return applicationProtocol;
    }

    public AlpnPlatform() {
        super();
    }
}
