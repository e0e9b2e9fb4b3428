/*
 * Runs a download on the service's worker thread and reports progress and the outcome back to the
 * caller through the Messenger passed in the intent. The target file is chosen from the URL's last
 * path segment and placed in external app storage when available, otherwise in internal storage
 * under a temporary name. A partial file already on disk is resumed with an HTTP Range request.
 * When the body is fully received, an internal temporary file is copied to its final private file
 * and deleted. The final message carries a result code in arg1.
 */
package com.jalromex.mmm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderService extends IntentService 
{
	/**
	 * These codes travel in arg1 and must match the values the receiving handler compares against.
	 */
	private static final int MESSAGE_DOWNLOAD_PROGRESS = 1000;
	private static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	private static final int MESSAGE_ENCOUNTERED_ERROR = 1002;
	private static final int DOWNLOAD_BUFFER_SIZE = 8192;

	public DownloaderService() 
	{
		super("DownloaderService");
	}

	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		// The trailing separator stops a sibling folder whose name merely starts with the base
		// name from passing the prefix test.
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) 
	{		
		Uri dataUri = workIntent.getData();
		// The file name comes from the data Uri while the download itself uses the "urlpath"
		// extra.
		String fileName = dataUri.getLastPathSegment();
		String filePath = workIntent.getStringExtra("urlpath");
		
		Bundle extras = workIntent.getExtras();
		Messenger messenger = (Messenger) extras.get("MESSENGER");
		

		int result = MESSAGE_DOWNLOAD_PROGRESS;
		Message msg;
		
		try 
		{
			URL url = new URL(filePath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
	
			boolean externalStorage = false;
			if( getFilesDir() != null )
			{
				externalStorage = false;
			}
			if( getExternalFilesDir(null) != null )
			{
				externalStorage = true;
			}

			File output;
			File realoutput;
			// In external storage the partial and final file are the same file, so a resumed
			// download just keeps appending to it.
			if( externalStorage == true )
			{
				output = new File(getExternalFilesDir(null) + "/" + fileName);
				realoutput = new File(getExternalFilesDir(null) + "/" + fileName);
			}
			else
			{
				int filelen = fileName.length();
				// Replaces the last four characters, e.g. "song.mp4" becomes "song_TEMP.mp4";
				// names shorter than four characters throw here and end up reported as an error.
				String tempFileName = fileName.substring(0, filelen-4);
				tempFileName += "_TEMP.mp4";
				
				output = new File(getFilesDir() + "/" + tempFileName);
				realoutput = new File(getFilesDir() + "/" + fileName);
			}
			File baseDir = externalStorage ? getExternalFilesDir(null) : getFilesDir();
			// Canonical paths resolve any ".." in the name, so a name that would land outside the
			// storage folder is rejected and reported as an error.
			if( !isInsideFolder(baseDir, output) || !isInsideFolder(baseDir, realoutput) )
			{
				throw new FileNotFoundException(fileName);
			}
			if (output.exists()) 
			{
			    conn.setAllowUserInteraction(true);
			    // Resumes after the bytes already saved, e.g. a 5000-byte partial file requests
			    // "bytes=5000-".
			    conn.setRequestProperty("Range", "bytes=" + output.length() + "-");
			}
			
			conn.setConnectTimeout(14000);
			conn.setReadTimeout(20000);
			conn.connect();

			long dl = 0;
			long fl = 0;
			if (conn.getResponseCode() / 100 == 2) 
			{
			    String range = conn.getHeaderField("content-range");
			    if( range != null )
			    {
			    	// Skips the six-character unit prefix and takes the start offset, so the write
			    	// position matches where the server resumed.
			    	String[] ranges = range.substring("bytes=".length()).split("-");
			    	dl = Long.parseLong(ranges[0]);
			    }
			    // Total expected size is the remaining length plus the resume offset, e.g. 5000 +
			    // 5000 = 10000.
			    fl = conn.getContentLength() + dl;
			    if( conn.getContentLength() < 0 )
			    {
			    	// no length given (chunked): read to the end
			    	fl = -1;
			    }


			    boolean done = false;
			    if( realoutput.exists() )
			    {
			    	// The finished file is checked before the partial one; a size equal to the
			    	// expected total means there is nothing to fetch.
			    	if( realoutput.length() == fl ) 
			    	{
			    		done = true;
			    	} 
			    	else
			    	{
			    		done = false;
			    	}
			    }
			    else if (output.exists()) 
				{
			    	if( output.length() == fl ) 
			    	{
			    		done = true;
			    	} 
			    	else
			    	{
			    		done = false;
			    	}
				}
			    
				// Reports 100 percent and returns before the final message is sent, so no
				// completion code follows in this case.
				if( done )
				{
					msg = Message.obtain();
					msg.obj = fileName;
					msg.arg1 = MESSAGE_DOWNLOAD_PROGRESS;
					msg.arg2 = 100;
					messenger.send(msg);
					
					return;
				} 
			    else if ((range == null) && output.exists()) 
				{
					// Without a content-range the server is sending from byte zero, and "rw" mode
					// does not truncate, so stale bytes beyond the new data would otherwise
					// remain.
					output.delete();
				}

				
				BufferedInputStream in = new BufferedInputStream( conn.getInputStream() );
				RandomAccessFile out = new RandomAccessFile(output,"rw");
				out.seek(dl);
				
				byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
				int x = 0;
				
				// Ends on end of stream or once the expected total is reached, whichever comes
				// first.
				while (((x = in.read(data, 0, DOWNLOAD_BUFFER_SIZE)) != -1) && (dl != fl)) 
				{
					dl += x;
					out.write(data, 0, x);
	
					// E.g. 7500 of 10000 bytes gives 75; with an unknown length progress stays 0.
					int percent = fl > 0 ? (int) (((dl * 100) / fl)) : 0;
					// Keeps 100 for the completion path, so a receiver seeing 100 knows the file
					// is in place.
					if( percent == 100 )
					{
						// we need to make sure we are definitely finished before 100%
						percent=99;
					}
					
					msg = Message.obtain();
					msg.obj = fileName;
					msg.arg1 = MESSAGE_DOWNLOAD_PROGRESS;
					msg.arg2 = percent;
					messenger.send(msg);
					
					if( dl == fl )
					{
						break;
					}
				}
				if( fl < 0 )
				{
					// With no declared length, whatever arrived before end of stream is taken as
					// the whole file so the check below succeeds.
					fl = dl;
				}
				out.close();
				in.close();
			}
			else
			{
				result = MESSAGE_ENCOUNTERED_ERROR;
			}
			
			if( dl == fl )
			{			
				if(result != MESSAGE_ENCOUNTERED_ERROR)
				{
					if( externalStorage == false )
					{				
						{
							FileInputStream fis = new FileInputStream(output);
							// Writes the final file into the app's private files folder under the
							// real name, then removes the temporary copy.
							FileOutputStream os = openFileOutput(fileName,Context.MODE_PRIVATE);
							
							byte buffer[] = new byte[4096];
							int size = 0;
							while (true)
							{
								size = fis.read(buffer);
								if (size <= 0) break;
								os.write(buffer, 0, size);
							}
							fis.close();
							os.close();
							
							output.delete();
						}
					}
					result = MESSAGE_DOWNLOAD_COMPLETE;
				}
			}
			else
			{
				// The stream ended short of the expected total.
				result = MESSAGE_ENCOUNTERED_ERROR;
			}
		} 
		catch (MalformedURLException e) 
		{
			result = MESSAGE_ENCOUNTERED_ERROR;
		} 
		catch (FileNotFoundException e)
		{
			result = MESSAGE_ENCOUNTERED_ERROR;
		} 
		catch (Exception e) 
		{
			result = MESSAGE_ENCOUNTERED_ERROR;
		} 

		// Sent on every path that reaches here, carrying only the result code; a failure to
		// deliver is ignored.
		msg = Message.obtain();
		msg.obj = fileName;
		msg.arg1 = result;
		 
		try
		{
			messenger.send(msg);
		}
		catch (RemoteException e1) 
		{
		}
	}
}
