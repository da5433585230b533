package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.HexUtils;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * JAVA implementation of the sldPRC interface.
 * Provides access to resources read from an external .prc file.
 */


public class sldPRCFile implements sldPRC
{
    /**
     * The header is 78 bytes, and its last 2 bytes hold the record count, so open() skips 76 bytes
     * and then reads that count.
     */
    private static final int     PRC_HEADER_SIZE     = 78;
    private long                 mark;
    private int numRec; //Number of records: 4 bytes type + 2 bytes index + 4 bytes start = 10 bytes
    private int[]                index;        // Array of resource's indexes
    private int[]                size;         // Array of resource's size
    private int[]                shift;        // Array of resource's address (shift in file)
    private int[]                ids;         // Array of resource's types
    private int[]                range;       // indexes of records with identical Types
    private boolean              OpenFlag            = false;
    private String               Path;
    private RandomAccessFile     raf;
    private int                  fileSize;
    private File                 fileBase;

    public void open(String flname, String pdbname)throws sldExceptionResource    // must be called AFTER constructor
    {
        Path = flname;
        if(!Path.endsWith("/")) Path += '/';

        //Find resource file
        Path = Path + pdbname + ".prc";
        fileBase = new File(Path);
        try
        {
            //Open resource file
            raf = new RandomAccessFile (fileBase,"r");
            // The length is cast to int, so files of 2 GB or more would give wrong sizes.
            fileSize = (int)raf.length();
            // The mark is taken at offset 0, before anything is read. reset() returns here, so the
            // offsets in shift are absolute file positions.
            mark(); //mark mechanism of interface

            //Skip header
            if(!skipAll(PRC_HEADER_SIZE - 2))
                throw new sldExceptionResource(516);

            // Read records count
            numRec = HexUtils.readShortPrc(raf);

            // Each record in the table is 10 bytes: 4 bytes of type, 2 bytes of index and 4 bytes
            // of offset. These are read in that order.
            index = new int[numRec]; // Array of resource's indexes
            shift = new int[numRec]; // Array of resource's address (shift in file)
            size = new int[numRec];  // Array of resource's size
            // Read records data
            int oldID = -1; // Save old value of resource's ID

            // Records that share a type are assumed to be contiguous. A type that shows up again
            // after another type starts a new group, and lookup will only ever search the first
            // matching group.
            ArrayList idColl = new ArrayList(10); // Collect of Resource's ID
            ArrayList rangeColl = new ArrayList(10); // Collect of indexes (range)
            for(int i = 0; i < numRec; i++) // Read main part of  record: ID, Index, Shift
            {
                int id = HexUtils.readIntPrc(raf); // ID
                // Check ID to find new value
                if(i == 0 || id != oldID)
                // Its new group of records with same ID
                {
                    // add group ID to array
                    idColl.add(new Integer(id));
                    oldID = id;

                    // add index to array of indexes
                    rangeColl.add(new Integer(i));
                };
                index[i] = HexUtils.readShortPrc(raf);

                shift[i] = HexUtils.readIntPrc(raf); // Shift
                if(i > 0)
                {
                    // The size is the gap to the next offset, so records must be stored in
                    // ascending offset order. For example, offsets 100 and 160 give the first
                    // record a size of 60.
                    size[i - 1] = shift[i] - shift[i - 1];
                }
            }
            // calculate size for last record

            size[numRec - 1] = fileSize - shift[numRec - 1];

            // Convert to primitive array
            ids = new int[idColl.size()];
            // range[k] is the first record of group k. The group ends at range[k+1], or at numRec
            // for the last group.
            range = new int[idColl.size()];
            for(int i = 0; i < ids.length; i++)
            {
                ids[i] = ((Integer) idColl.get(i)).intValue();
                range[i] = ((Integer) rangeColl.get(i)).intValue();
            }
        }
        catch(SecurityException e)
        {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw new sldExceptionResource(516);
        }

        // Set only after the whole table is parsed. Any failure above leaves the object unusable,
        // and getResource() then throws 515.
        OpenFlag = true;
    }

    private void mark() throws IOException
    {
        mark = raf.getFilePointer();
    }

    private void reset() throws IOException
    {
        raf.seek(mark);
    }

    private boolean readAll (byte[] b, int len) throws IOException
    {
        raf.readFully (b,0,len);
        return true;
    }

    private boolean skipAll (long skipCnt) throws IOException
    {
        long    newpos = raf.getFilePointer();

        newpos += skipCnt;
        raf.seek (newpos);

        return true;
    }

    /**
     * Unpacks a 4-char type tag from an int, high byte first. This is the inverse of the packing
     * done in getResource().
     */
    public static String getIndexStr(int index)
    {
        String result = new String();
        result = result + (char)((index >> 24) & 0xFF);
        result = result + (char)((index >> 16) & 0xFF);
        result = result + (char)((index >> 8) & 0xFF);
        result = result + (char)(index & 0xFF);
        return(result);
    }

    public void getResource(sldResource r, String resType, int Index) throws sldExceptionResource
    {
        if(!OpenFlag) throw new sldExceptionResource(515);

        // Packs the first four chars of resType into an int, high byte first, keeping only the low
        // 8 bits of each char. resType must have at least 4 chars.
        int ID = ((0xff & resType.charAt(0)) << 24) + ((0xff & resType.charAt(1)) << 16) + ((0xff & resType.charAt(2)) << 8) + (0xff & resType.charAt(3));
        try
        {
            // Find type of resource
            for(int i = 0; i < ids.length; i++)
            {
                if(ids[i] == ID)
                {

                    // Find index of resource
                    int begin = range[i];
                    int end;

                    // Find end of type range
                    if(i < ids.length - 1)
                    {
                        end = range[i + 1];
                    }
                    else
                    {
                        end = numRec;
                    }
                    for(int j = begin; j < end; j++)
                    {
                        if(index[j] == Index)
                        {
                            // Returns to offset 0 so that the relative skip below lands exactly on
                            // shift[j].
                            reset();

                            if(!skipAll(shift[j]))
                                throw new sldExceptionResource(516);
                            // A null r still positions the file and succeeds, so it can be used as
                            // an existence check.
                            if(r != null)
                            {
                                r.size = size[j];

                                // The buffer is reused when it is large enough, so r.data may be
                                // longer than r.size. Callers must read only r.size bytes.
                                if(r.data == null || r.size > r.data.length)
                                {
                                    r.data = new byte[r.size];
                                }
                                if(!readAll(r.data,size[j]))
                                    throw new sldExceptionResource(516);
                            }
                            return;
                        }
                    }

                }

            }

        }
        catch(IOException ee)
        {
            ee.printStackTrace();
        }
        // This is reached when the type or index is not found, and also after an IOException. Both
        // cases produce 516.
        throw new sldExceptionResource(516);

    }

    /**
     * OpenFlag is not cleared, so a later getResource() fails on the closed file rather than
     * throwing 515.
     */
    public void close() throws sldExceptionResource
    {
        try
        {
            if(raf != null) raf.close();
        }
        catch(IOException e)
        {
            throw new sldExceptionResource(517);
        }
    }
}
