/*
 * Reads resources from a PRC file stored in the app's assets, by four-character type and index.
 * open positions a DataInputStream, marks its start and reads the record count. For each lookup,
 * getResource resets to the start and scans the record table after the 78-byte header for a
 * matching entry. It then copies that record's bytes into the caller's sldResource. open must run
 * before getResource, and close releases the stream.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class sldPRCBundle implements sldPRC
{
    private boolean OpenFlag = false; //проверка на открытие
    private String Path;

    private static final int     PRC_HEADER_SIZE    = 78;

    private int                  numRec, fileSize;

    private DataInputStream      is;
    private InputStream assetStream;

    public void open(String path, String dictName) throws sldExceptionResource {
        // The asset opened is dictName plus ".prc", looked up in the app's assets.
        Path = dictName + ".prc";
        try {
            assetStream = Start.getStart().getAssets().open(Path);
            is = new DataInputStream(assetStream);
            fileSize = is.available();
            // Marking the whole reported size lets getResource reset to byte 0 for every lookup.
            is.mark(fileSize);
            // The record count is the short at bytes 76 and 77, which is why 76 bytes are skipped
            // here and PRC_HEADER_SIZE is 78.
            if (!skipAll(is, 76)) {
                throw new sldExceptionResource(516);
            }

            numRec = HexUtils.readShortPrc(is);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            throw new sldExceptionResource(516);
        } catch (IOException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }

        OpenFlag = true;
    }

    public void getResource(sldResource result, String type, int index)
            throws sldExceptionResource {
        if (!OpenFlag)
            throw new sldExceptionResource(515);

        // Packs the first four characters, each masked to one byte, into one int with the first
        // character highest: "ABCD" gives 0x41424344. type must have at least four characters.
        int i = type.charAt(0) & 0xFF, j = type.charAt(1) & 0xFF, k = type
                .charAt(2) & 0xFF, l = type.charAt(3) & 0xFF;

        int resType = (i << 24) + (j << 16) + (k << 8) + l;

        try {
            int size;
            is.reset();
            if (!skipAll(is, PRC_HEADER_SIZE)) {
                throw new sldExceptionResource(516);
            }

            // Each table entry is an int type, a short index and an int data offset, 10 bytes in
            // all, and numRec entries follow the header.
            for (int n = 0; n < numRec; n++) {

                int recordType = HexUtils.readIntPrc(is);
                int recordIndex = HexUtils.readShortPrc(is);
                int dataOffset = HexUtils.readIntPrc(is);

                if ((recordType == resType) && (recordIndex == index)) {
                    // A record's size is the next entry's offset minus its own, so offsets 200 and
                    // 260 give 60 bytes. The last record runs to the size recorded at open.
                    if (n < (numRec - 1)) {
                        HexUtils.readIntPrc(is);
                        HexUtils.readShortPrc(is);
                        size = (HexUtils.readIntPrc(is) - dataOffset);

                    } else {
                        size = fileSize - dataOffset;
                    }

                    is.reset();

                    if (!skipAll(is, dataOffset)) {
                        throw new sldExceptionResource(516);
                    }
                    // With a null result, the call only checks that the record exists and that its
                    // offset can be reached.
                    if (result != null) {
                        result.size = size;
                        // The caller's buffer is reused when it is large enough, so data may be
                        // longer than size and only the first size bytes are valid.
                        if (result.data == null
                                || result.size > result.data.length) {
                            result.data = new byte[result.size];
                        }
                        if (!readAll(result.data, is, size)) {
                            throw new sldExceptionResource(516);
                        }
                    }
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when no entry matched or an IOException was caught.
        throw new sldExceptionResource(516);
    }

    /**
     * Reads in chunks of at most 1024 bytes until size bytes arrive. Returns true only if the
     * stream supplied all of them before ending.
     */
    private boolean readAll(byte[] dst, InputStream src, int size) throws IOException
    {
        int read, bytesReaded = 0;

        do {
            read = src.read(dst, bytesReaded, Math.min(size - bytesReaded, 1024));
            if (read == -1)
                break;

            bytesReaded += read;
        } while (bytesReaded < size);

        return bytesReaded == size;
    }

    /**
     * skip may return fewer bytes than asked, so it loops until count bytes are skipped. A skip of
     * 0 is taken as the end of data and returns false.
     */
    private boolean skipAll(InputStream src, long count) throws IOException
    {
        long result, bytesReaded = 0;
        do {
            result = src.skip(count - bytesReaded);
            if (result == 0)
                return false;

            bytesReaded += result;
        } while (bytesReaded < count);

        return true;
    }

    
    /**
     * Reverses the packing in getResource: 0x41424344 gives "ABCD".
     */
    public String getIndexStr(int index)
    {
         String write = "";
         write += (char)((index >> 24) & 0xFF);
         write += (char)((index >> 16) & 0xFF);
         write += (char)((index >> 8) & 0xFF);
         write += (char)(index & 0xFF);
         return write;
    }
    
    public void close() throws sldExceptionResource {
        try {
            // Closing the DataInputStream also closes the asset stream it wraps.
            if (is != null) {
                is.close();
            }
        } catch (IOException e) {
            throw new sldExceptionResource(517);
        }
    }

}
