package com.sylavik.metotv.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetImageTask
{
	private String mUrl;
	private ImageListener mListener;
	private String mFilePath;
	private boolean interceptFlag = false;

	/**
	 * A Thread runs only once, so each instance downloads once and a second start() throws.
	 */
	private Thread mTask = new Thread(new Runnable() 
	{
		@Override
        public void run() 
		{
			String ret = DownloadFile(mUrl, mFilePath);
			// With no listener the file is still downloaded; only the result is dropped.
			if (mListener == null) 
			{
				return;
			}
			// Empty means an exception or a stop() before end of stream.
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

	private String DownloadFile(String strPath, String filePath)
    {     
        interceptFlag = false;
        String ret = "";
		// filePath must contain '/'; otherwise substring throws outside the try, so it is not
		// caught here.
		String dirpath = filePath.substring(0, filePath.lastIndexOf("/"));

        try
		{
			URL url = new URL(strPath);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(10*1000);
			connection.setConnectTimeout(30*1000);
			connection.connect();
			int contentLength;
			// This is -1 when the server sends no length, and it is used only for logging.
			contentLength = connection.getContentLength();
			Log.e("GetImageTask", "url:" + strPath + " contentLength: " + contentLength);
			InputStream input = connection.getInputStream();

			File updatedir = new File(dirpath);
			if (!updatedir.exists()) 
			{
				// mkdir creates only the last level, so its parent must already exist.
				updatedir.mkdir();
			}

			File apkFile = new File(filePath);
			FileOutputStream os = new FileOutputStream(apkFile);

			byte[] buffer = new byte[8 * 1024];
			int length = 0;
			int readtime = 0;
			while (true) 
			{
				length = input.read(buffer);
				// Only a fully read stream counts as success; an interrupted one leaves ret empty
				if (length <= 0) 
				{
					ret = "ok";
					Log.e("GetImageTask", "url:" + strPath + " read len[" + readtime +"/"+contentLength+ "]");
					break;
				}

				readtime +=length;
				os.write(buffer, 0, length);

				// Checked after each write, so up to one more 8 KB chunk lands after stop().
				if (interceptFlag) 
				{
					break;
				}
			}

			os.close();
			input.close();
        }
		catch (MalformedURLException e) 
		{
            e.printStackTrace();
			FileHelper.deleteFile(filePath);
        } 
		catch (IOException e) 
		{
            e.printStackTrace();
			FileHelper.deleteFile(filePath);
        } 

		return ret;
    }
}
