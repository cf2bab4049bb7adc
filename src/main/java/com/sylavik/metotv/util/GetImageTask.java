/*
 * Downloads one URL into a file on a background thread and reports the result to an optional
 * ImageListener, whose callbacks run on that thread. stop() sets interceptFlag, which DownloadFile
 * hands to DownloadUtils as a lambda, and interrupts the thread.
 */
package com.sylavik.metotv.util;

import android.util.Log;

import com.sylavik.jar.net.DownloadUtils;

public class GetImageTask
{
	private String mUrl;
	private ImageListener mListener;
	private String mFilePath;
	private boolean interceptFlag = false;

	/**
	 * The thread is created with the task, so start() works only once; a second call throws
	 * IllegalThreadStateException.
	 */
	private Thread mTask = new Thread(new Runnable() 
	{
		@Override
        public void run() 
		{
			String ret = DownloadFile(mUrl, mFilePath);
			if (mListener == null) 
			{
				return;
			}
			// An empty returned string means failure; any other value means the file was saved at
			// mFilePath.
			if (ret.length() == 0) 
			{
				Log.e("GetImageTask", "url:" + mUrl + " download fail");
				mListener.onFailure();
			} 
			else 
			{
				Log.e("GetImageTask", "url:" + mUrl + " download ok, save path[" + mFilePath +"]");
				mListener.onSuccess(mFilePath);
			}
        }
    });

	public interface ImageListener 
	{
        void onFailure();
 
        void onSuccess(String path);
    }

	public GetImageTask(String url, ImageListener listener, String path)
	{
        mUrl = url;
        mListener = listener;
		mFilePath = path;
		Log.e("GetImageTask", "url:" + mUrl + " will download and save as ["+ mFilePath +"]");
    }

	public void start() 
	{
        mTask.start();
    }

    public void stop() 
	{
        interceptFlag = true;
        mTask.interrupt();
    }

	/**
	 * The loop is DownloadUtils.DownloadFile, shared with the cloud downloads; stop() ends it after
	 * the chunk being written.
	 */
	private String DownloadFile(String url, String filePath)
    {     
        // Cleared when the download begins, so only a stop() after this point reaches the
        // download.
        interceptFlag = false;
        return DownloadUtils.DownloadFile(url, filePath, () -> interceptFlag);
    }
}
