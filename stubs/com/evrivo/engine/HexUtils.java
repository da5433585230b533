// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// big-endian readers for PRC containers and records.
package com.evrivo.engine;

import java.io.DataInput;
import java.io.IOException;

public final class HexUtils {
    private HexUtils() {
    }

    public static int readShortPrc(DataInput in) throws IOException {
        return in.readUnsignedShort();
    }

    public static int readIntPrc(DataInput in) throws IOException {
        return in.readInt();
    }

    public static int readUnsignedShort(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }
}
