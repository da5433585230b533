/*
 * Reads named resources out of a ".prc" file by random access. open builds the path, opens the
 * file read-only, marks offset zero and reads the record count stored at byte 76. getResource then
 * walks the table of 10-byte entries that starts at byte 78 (a 4-byte name, a 2-byte index, a
 * 4-byte offset) and copies the matching resource's bytes into the caller's sldResource. Every
 * lookup seeks back to the mark first, so after open, lookups can be made in any order.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FastSldFile implements sldPRC {
    private RandomAccessFile is;
    private boolean OpenFlag = false;
    private long mark;
    private int numRec;
    private int fileSize;
    private final static int PRC_HEADER_SIZE = 78;
    private String Path;

    
    @Override
	public void open(String ResourcePath, String ResourceName)
			throws sldExceptionResource {
		Path = ResourcePath;
        // For a path "/data/dict" and a name "base", the file opened is "/data/dict/base.prc".
        if (!Path.endsWith("/")) {
            Path = Path + "/";
        }
        Path = Path + ResourceName + ".prc";

        File fileBase = new File(Path);
        try {
            is = new RandomAccessFile(fileBase, "r");
            fileSize = (int) is.length();
            mark();

            // Чтение количества записей
            if (!skipAll(76)) {
                throw new sldExceptionResource(516);
            }
            numRec = HexUtils.readShortPrc(is);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        } catch (IOException e) {
            e.printStackTrace();
            close();
            throw new sldExceptionResource(516);
        }
        // The flag is set only after the count was read, so getResource fails on any file that did
        // not open fully.
        OpenFlag = true;
		
	}
    private void mark() throws IOException {
        mark = is.getFilePointer();
    }
    
    private void reset() throws IOException {
        is.seek(mark);
    }
    
    public void getResource(sldResource ResourceObj, String ResourceName,
            int ResourceIns) throws sldExceptionResource {

        if (!OpenFlag) {
            throw new sldExceptionResource(515);
        }
        // The first four characters are packed high byte first, so "abcd" becomes 0x61626364 and
        // is compared with each entry's name field.
        int id = (ResourceName.charAt(0) & 0xFF) << 24;
        id +=(ResourceName.charAt(1) & 0xFF) << 16;
        id +=(ResourceName.charAt(2) & 0xFF) << 8;
        id +=(ResourceName.charAt(3) & 0xFF);
        try{
            reset();
            // Переход в начало таблицы ресурсов
            if (!skipAll(PRC_HEADER_SIZE)) {
                throw new sldExceptionResource(516);
            }

            for (int i = 0; i < numRec; i++) {
                int name = HexUtils.readIntPrc(is);
                int index = HexUtils.readShortPrc(is);
                int offset = HexUtils.readIntPrc(is);
              
                if (name == id && index==ResourceIns) {
                    int size;
                    // A resource ends where the next entry's offset begins, e.g. offsets 1000 and
                    // 1400 give 400 bytes; the last entry runs to the end of the file.
                    if (i < numRec - 1) {
                        HexUtils.readIntPrc(is);
                        HexUtils.readShortPrc(is);
                        int nextOffset = HexUtils.readIntPrc(is);
                        size = nextOffset - offset;
                    } else {
                        size = fileSize - offset;
                    }

                    // The table scan moved the file pointer, so it goes back to offset zero before
                    // seeking to the resource's absolute offset.
                    reset();
                    if (!skipAll(offset)) {
                        throw new sldExceptionResource(516);
                    }

                    if (ResourceObj != null) {
                        ResourceObj.size = size;
                        // The caller's buffer is reused when it is large enough, so data.length
                        // can exceed size and only size bytes are valid.
                        if (ResourceObj.data == null
                                || ResourceObj.size > ResourceObj.data.length) {
                            ResourceObj.data = new byte[ResourceObj.size];
                        }
                     
                        if (!readAll(ResourceObj.data, size)) {
                            throw new sldExceptionResource(516);
                        }
                    }
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when no entry matches both name and index, or when reading failed with an
        // IOException.
        throw new sldExceptionResource(516);
    }
    
    private boolean readAll(byte buffer[], int count) throws IOException {
        is.readFully(buffer, 0, count);
        return true;
    }

    private boolean skipAll(long count) throws IOException {
        long curPos = is.getFilePointer();
        is.seek(curPos + count);
        
        return true;
    }
    
    public void close() throws sldExceptionResource {
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            throw new sldExceptionResource(517);
        }
    }

}
