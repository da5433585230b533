/*
 * Reads resources from the application's assets instead of a .prc file. open only keeps the second
 * argument as a folder prefix and marks the reader open, which getResource requires; getResource
 * turns the type string and index into an asset name, copies the whole asset into the caller's
 * sldResource and always closes the stream. close has nothing to release.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;

import java.io.IOException;
import java.io.InputStream;

public class sldPRCJar implements sldPRC
{
	private boolean	OpenFlag = false;
	private String	Path;
	
	public void open(String flname, String pdbname) throws sldExceptionResource
	{
		Path = pdbname + "/";
		OpenFlag = true;
	}
	
	public void getResource(sldResource r, String resType, int index) throws sldExceptionResource
	{
		if(!OpenFlag)throw new sldExceptionResource(515);
		String fname = Path + resType;
		// Append the index as four hex digits
		for(int i = 16;;)
		{
			// Shifts run 12, 8, 4, 0, so only the low 16 bits of the index count: type "Text" with
			// index 0x1A3 gives "Text01A3.BIN" after the prefix.
			i -= 4;
			int val = (index >> i) & 0xF;
			char ch;
			if(val < 10)ch = (char) ('0' + val);
			else ch = (char) ('A' + val - 10);
			fname += ch;
			if(i == 0)
			{
				fname += ".BIN";
				break;
			}
		}
		InputStream read = null;
		int tmpSize;
		try
		{
            read = Start.getStart().getAssets().open(fname);
            if(read == null)
		    {
			    if(r != null) r.size = 0;
			    throw new sldExceptionResource(516);
		    }
			if(r != null)
			{
                if((r.data == null) || (read.available() > r.data.length)) r.data = new byte[read.available()];
                r.size = read.available();

				tmpSize  = read.read(r.data, 0, r.size);
				if((tmpSize != r.size))
					throw new sldExceptionResource(514);
			}

		}
		catch(IOException e)
		{
			throw new sldExceptionResource(514);
		}
		finally 
		{
			if (read != null)
	            try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	public void close() throws sldExceptionResource
	{
		return;
	}
}
