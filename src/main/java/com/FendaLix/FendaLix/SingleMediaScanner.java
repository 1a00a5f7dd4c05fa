/*
 * Has the system media scanner scan one file: the constructor picks the file and connects, the
 * connected callback starts the scan, and the completion callback disconnects, clears
 * Globals.mediaScanner and deletes the file if it was a temp file.
 */
package com.FendaLix.FendaLix;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    private MediaScannerConnection mMs;
    private File fileHandle;
    private boolean delete;

    public SingleMediaScanner (Context context, String path, boolean deleteAfter)
    {
    	fileHandle = null;
    	
    	// mark for deletion?
    	if ( deleteAfter )
    	{
    		// With deleteAfter, path is a directory; an empty temp file made there is scanned
    		// instead of path itself.
    		try
    		{
    			delete = true;
        		// create temp file
	    		fileHandle = File.createTempFile("tmp", null, new File(path));
    		}
    		catch(IOException e)
    		{
    			Globals.displayDialog("crap", e.getMessage());
    			// Returning here skips connect, so no scan or deletion follows.
    			return;
    		}
    	}
    	else
    	{
    		fileHandle = new File(path);
    	}
    	
        mMs = new MediaScannerConnection(context, this);
        mMs.connect();
    }

    public void onMediaScannerConnected() 
    {
        mMs.scanFile(fileHandle.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) 
    {
        mMs.disconnect();
        Globals.mediaScanner = null;
        
        // delete is set only in the temp-file branch.
        if ( delete )
        {
        	// remove temp file
        	fileHandle.delete();
        }
    }
}
