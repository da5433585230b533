/*
 * Downloads a set of dictionary base files over HTTP on a background thread. Each file is written
 * to a .tmp file, resumed with a Range request if that file already exists, and renamed to .prc
 * once complete. startDownload runs the retry loop and calls downloadBase for every base not
 * skipped; downloadBase streams bytes through openOutputStorage and reports progress through
 * fireDataLoadUpdate, which posts view updates to the handler. The outcome (stopped, finished or
 * failed) goes to LoadBase.UpdateHandler through postRepley. Byte counters and the stop flag are
 * fields shared by the worker thread, the posted runnables and the stop button.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StreamingBase
{
	/**
	 * Directory prefixes indexed by storage mode: slot 1 is a folder on the SD card, slot 2 the
	 * app's private files directory; slot 0 is not filled.
	 */
	private String[] fileDirBase;
	/**
	 * Bytes read in the current transfer, not counting bytes resumed from an existing .tmp file;
	 * reset to 0 when a base finishes.
	 */
	private long currentBytesRead = 0;
	private long resumedBytes = 0;
    private ProgressBar progressBar;
    private TextView textStreamed;
    private String baseLengthInMb;
    private String currentLengthInMb;
    private Context context;
    /**
     * Bound to the looper of the thread that constructs this object; the progress runnables posted
     * here touch views.
     */
    private final Handler handler = new Handler();
    private InputStream stream;
	private Button stopLoad;
	/**
	 * Volatile because the stop button sets it on the UI thread while the worker thread polls it
	 * between reads.
	 */
	private volatile boolean stopDownload = false;
	private long baseLength;
	private FileOutputStream downloadingPrcFile;
	/**
	 * Bytes of all bases counted as done so far, starting from the load value given to
	 * startDownload; progress adds currentBytesRead to it.
	 */
	private long totalAllBytes;
    /**
     * Pause between retry rounds.
     */
    private static final int CONNECTION_RETRY_TIMEOUT = 3 * 1000;
    /**
     * Used as both the connect and the read timeout of each connection.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * Result codes sent as Message.what to LoadBase.UpdateHandler.
     */
    public static final byte LOAD_STOP = 0;
    public static final byte LOAD_OK = 1;
    public static final byte LOAD_ERROR = 2;
    public static final byte LOAD_WAIT = 3;

    public StreamingBase(Context context,
    		TextView textStreamed,
    		ProgressBar progressBar,
    		Button stopLoad)
    {
        fileDirBase = new String[3];
        this.context = context; 
        this.textStreamed = textStreamed;
        this.progressBar = progressBar;
        this.stopLoad = stopLoad;
        init();
    }
    
    private void init()
    {
        fileDirBase[1] = "/sdcard/"+context.getString(R.string.shdd_bernd_dictonary);
        fileDirBase[2] = context.getFilesDir().getAbsolutePath();
        // The bar stays indeterminate until the first connection is made.
        progressBar.setIndeterminate(true);
        stopLoad.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				stopDownload();
			}
		});
    }

    public void stopDownload()
    {
    	stopDownload = true;
    }
    
    public float getCurrentBytesRead()
    {
    	return currentBytesRead;
    }
    
    /**
     * The lock covers only building and starting the worker; the download itself runs on the new
     * thread. all is the combined size of every base, used for the percentage, load is the bytes
     * already present, and skipBases holds indexes to leave out.
     */
    public synchronized void startDownload(final int modeDownload, final long all, final long load , final String[] idBases, final String[] urls, final ArrayList<Integer> skipBases )
    {
        Runnable runnable = new Runnable()
    	{
            public void run()
            {
            	Exception erro = null;
            	totalAllBytes = load;
            	// Counts rounds; a round that ends with an error is repeated after a pause until
            	// three rounds have been tried.
            	int n = 0;
            	 do
                 {
            		 n++;
                	 // On a retry every base is visited again, but downloadBase does nothing for a
                	 // base whose .prc file already exists, so only the failed base and those
                	 // after it are fetched.
                	 for (int i = 0; i < LoadBase.COUNT_BASE; i++)
                     {
                     	try
                     	{
                     		if(!stopDownload && !skipBases.contains(i))
                     		{   
                     			
                     			downloadBase(urls[i],"/"+idBases[i]+".tmp",all, modeDownload, idBases[i]);
                     		}   
        				}
                     	catch (Exception e)
                     	{
                         	Log.e(this.getClass().getName(), "Unable to initialize the download for fileUrl=" + urls, e);
                         	erro = e;
                     		// Leaves the round at the first failing base; later bases wait for the
                     		// next round.
                     		break;
                     	}
            		}
                 
                   // A stop wins over an error. The flag is cleared so the next startDownload is
                   // not cancelled at once.
                   if(stopDownload)
                    {
                	    stopDownload = false;
                	    postRepley(LOAD_STOP, "");
                	    return;
                    }
                    else if (!stopDownload && erro == null)
                     {
                	    postRepley(LOAD_OK, "NO_ERROR");
                	    return;
                     }
                    else if (!stopDownload && n >= 3)
                    {   
                	    break;
                    }
                   else
                   {
                    // Cleared so that a clean next round can report LOAD_OK.
                    erro = null;
                    try
                    {
						Thread.sleep(CONNECTION_RETRY_TIMEOUT);
                	} 
                   catch (InterruptedException e)
                   {
                		e.printStackTrace();
                	}
                  }
            	}while(true);
                stopDownload = false;
                postRepley(LOAD_ERROR, erro == null ? null : erro.getMessage());
            }
        };
        new Thread(runnable).start();
    }

    /**
     * External mode writes to the full path under fileDirBase. Internal mode uses openFileOutput,
     * which takes a bare name, so the leading "/" is cut off. append sets both FileOutputStream's
     * append flag and MODE_APPEND. A mode matching neither case returns null.
     */
    private synchronized FileOutputStream openOutputStorage(final String fileName, final boolean append, final int modeDownload)
    	throws FileNotFoundException
    {
    	FileOutputStream result = null;
    	int fileMode = 0;
    	if(append)
    		fileMode = Context.MODE_APPEND; 
    	switch (modeDownload)
    	{
    		case HardcodedConstants.USE_EXTERNAL_STORAGE:    
    			result = new FileOutputStream(fileDirBase[modeDownload] + fileName, append);
    			break;
    		case HardcodedConstants.USE_INTERNAL_STORAGE:
    			result = context.openFileOutput(fileName.substring(1), fileMode);
    			break;    		
    	}
    	return  result;
	}

    /**
     * Fetches one base unless its .prc file already exists or dictID is empty. Connection and
     * stream failures are rethrown as IOExceptions with localized messages, so startDownload can
     * retry and report them.
     */
    private synchronized void downloadBase(final String fileUrl,final String fileName,float totalLen, int modeDownload, String dictID)
        throws IOException
    {
    	boolean append = false;
        long totalBytesRead = 0;
        long oldBytesRead = 0;
    	 File tmpDownloadFile = new File(fileDirBase[modeDownload]+fileName);
    	 // Example: "/abc.tmp" becomes "/abc.prc" by cutting the last four characters.
    	 File prcDownloadFile = new File(fileDirBase[modeDownload]+fileName.substring(0, fileName.length()-4) + ".prc");
    	 if(!prcDownloadFile.exists() && dictID.compareTo("") != 0)
	      {   
	        	// Spaces are encoded as %20 so the URL can be opened.
	        	URL url = new URL(fileUrl.replace(" ", "%20"));
	            URLConnection cn = url.openConnection();
	            cn.setReadTimeout(CONNECTION_TIMEOUT);
	            cn.setConnectTimeout(CONNECTION_TIMEOUT);
	            // resume a partially downloaded file
	            if (tmpDownloadFile.exists())
	            {
	            	append = true;
	                oldBytesRead = tmpDownloadFile.length();
	                // Example: a 400-byte .tmp file sends "bytes=400-", asking only for the rest.
	                cn.setRequestProperty("Range", "bytes=" + oldBytesRead + "-");
	            }
	            try
	            {
	            	cn.connect();
	            }
	            catch (IOException ex)
	            {
	            	throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_connection));
	            }
	            try
	            {
	            	stream = cn.getInputStream();
	            	downloadingPrcFile = openOutputStorage(fileName, append,modeDownload);
	            }
	            catch (IOException ex)
	            {
	            	if (stream != null)
	            		stream.close();
	            	throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_host_unresolved,fileUrl)); 
	            }
	            progressBar.setIndeterminate(false);
	            // Full size of the file: the length reported for this response plus what was
	            // already on disk, e.g. 600 + 400 = 1000.
	            baseLength = cn.getContentLength() + oldBytesRead;
	            // Label for the total of all bases, not for this one file.
	            baseLengthInMb = LoadBase.getSizeName(totalLen); 
	            resumedBytes = oldBytesRead;
	            int numread = 0;
	            byte[] buf = new byte[16384];
	            try
	            {
		            do
		            {   
		             	 // read returns -1 at end of stream, which ends the loop.
		             	 if((numread = stream.read(buf)) <= 0)
		                    break;
		                totalBytesRead += numread;
		                downloadingPrcFile.write(buf, 0, numread);
		                // Copied to the field after each chunk so the posted progress runnable
		                // sees the running count.
		                currentBytesRead = totalBytesRead;
		                currentLengthInMb = LoadBase.getSizeName(totalAllBytes+currentBytesRead);
		                fireDataLoadUpdate(totalLen);
		               
		            } while (numread > 0 && !stopDownload);
	            }
	            catch (IOException ex)
	            {
	            	downloadingPrcFile.close();
	            	stream.close();
	            	throw new IOException(Start.getStart().getString(R.string.shdd_not_base_error_timeout_connection));
	            }
	            downloadingPrcFile.close();
	            stream.close();
	            // Works out to the response length minus the bytes read this time, e.g. 1000 - 400
	            // - 600 = 0, so the file is complete. If no length was reported, getContentLength
	            // gives -1 and the result is negative.
	            long bytesLeft = baseLength - resumedBytes - currentBytesRead;
	            // A stopped transfer that still has bytes outstanding keeps its .tmp file so it
	            // can resume later. In every other case the counters are folded into totalAllBytes
	            // and the file is renamed.
	            if(!(stopDownload && bytesLeft > 0))
	            {	
	            	totalAllBytes = totalAllBytes + currentBytesRead;
	            	resumedBytes = 0;
	            	currentBytesRead = 0;
		            if(!tmpDownloadFile.renameTo(prcDownloadFile))
		            {
		            	// A failed rename surfaces as an IOException, so the round counts as an
		            	// error.
		            	throw new IOException();
		            }
		            // A stop request that arrived just as the file finished is dropped here, so
		            // the remaining bases go on downloading.
		            stopDownload = false;
	            }
	        }
    }

    /**
     * Progress is posted to the handler so the views are only touched on the thread that created
     * the handler. The fraction is the bytes so far divided by totalLen; for example, 50 out of
     * 200 gives 25 percent.
     */
    private synchronized void fireDataLoadUpdate(final float totalLen)
    {
        Runnable r = new Runnable()
        {
        	public void run()
        	{
                textStreamed.setText(context.getString(R.string.shdd_not_base_text_progress_top1)+ " " + baseLengthInMb + " " +context.getString(R.string.shdd_not_base_text_progress_top2) + " "+ currentLengthInMb );
                final float frac = ( totalAllBytes + currentBytesRead ) / totalLen;
                progressBar.setSecondaryProgress((int) (100f *frac));
            }
        };
        handler.post(r);
    }
    
    /**
     * Wraps the result code and a text (an error message, "NO_ERROR" or empty) under the "Error"
     * key.
     */
    private void postRepley(int code, String arg)
	{
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("Error", arg);
		msg.what = code;
		msg.setData(data);
		LoadBase.UpdateHandler.sendMessage(msg);
	}
    
    /**
     * Returns three sums: index 0 holds the declared sizes from baseLen, index 1 the bytes in the
     * SD-card folder, index 2 the bytes in the private files directory. For each base a .prc file
     * is counted in place of a .tmp file, never both. Example: one base declared as 500 with a
     * 200-byte .tmp on the SD card gives {500, 200, 0}.
     */
    public long[] getLenBase(String[] listId, int count, int[] baseLen)
    {
    	long[] diskSpace = new long[3];
    	for (byte k= 1; k < 3; k++ )
    	{
    		for (int i = 0; i < count; i++)
    		{
    			String fileName = "/"+listId[i];
       		 	File tmpDownloadFile = new File(fileDirBase[k]+fileName+".tmp");
       		 	File prcDownloadFile = new File(fileDirBase[k]+fileName+".prc");
       		 	// Declared sizes are added only during the first pass, so each base is counted
       		 	// once.
       		 	if (k < 2)
    	 	 	{
    	 	 		diskSpace[0] = diskSpace[0]+baseLen[i];
    	 	 	}
    	 	 	if(prcDownloadFile.exists())
    	 	 	{
    	 	 		diskSpace[k] = diskSpace[k]+prcDownloadFile.length();
    	 	 	}	
    	 	 	else if (tmpDownloadFile.exists())
    	 	 	{
    	 	 		diskSpace[k] = diskSpace[k]+tmpDownloadFile.length();
    	 	 	}	
    		}	
    	}
    	return diskSpace;
    }
    
    /**
     * Returns {available bytes, total bytes} for the chosen storage, or {0, 0} for an unknown
     * mode.
     */
    public long[] getAviableSpace(int mode)
    {
    	long[] sizeStorage = new long[2];
    	File path; 
    	switch (mode)
    	{
    		case HardcodedConstants.USE_EXTERNAL_STORAGE:
    			path = Environment.getExternalStorageDirectory();
    			break;
    		case HardcodedConstants.USE_INTERNAL_STORAGE:
    			path = Environment.getDataDirectory();
    			break;
    		default: return sizeStorage;
    			
    	}
    	StatFs stat = new StatFs(path.getPath());
    	long blockSize = stat.getBlockSize();
    	long availableBlocks = stat.getAvailableBlocks();
    	long totalBlocks = stat.getBlockCount();
    	// Example: 4096-byte blocks with 1000 of them free give 4,096,000 bytes.
    	sizeStorage[0] = blockSize * availableBlocks;
    	sizeStorage[1] = blockSize * totalBlocks;
    	return sizeStorage;
    }
}
