/*
 * Downloads a zip from a URL into a fixed external-storage folder on an AsyncTask, then extracts
 * it there. doInBackground streams the whole response into the file from the start and publishes
 * the byte count as it goes. onProgressUpdate turns that count into a fraction of the content
 * length. onPostExecute hands the boolean result to mHandler, which calls the success or failure
 * callback.
 */
package cn.solrelin.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.ZipException;

public abstract class DownloadTask extends AsyncTask<String,Integer,Boolean> {
	private float fMax;
	private String SCENE_FOLDER;
	private String SCENE_FILE;
	private final static int MSG_DOWNLOAD_SUCCESS = 1000;
	private final static int MSG_DOWNLOAD_FAILED = 1001;
	/**
	 * Success and failure are posted as messages, so those callbacks run on a later turn of the
	 * constructing thread's loop, not directly inside onPostExecute.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_DOWNLOAD_SUCCESS){
				downLoadSuccess();
			}else if(msg.what == MSG_DOWNLOAD_FAILED){
				downLoadFailed();
			}
		}
	};
	
	public DownloadTask(String url,String scene,String type) {
		// For scene "a" and type "b", this builds <external storage>/solrelin/a/b as the folder
		// and b.zip inside it as the file.
		SCENE_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"solrelin"+File.separator+scene+File.separator+type;
		SCENE_FILE = SCENE_FOLDER+File.separator+type+".zip";
	}
	
	public abstract void downLoadSuccess();
	public abstract void downLoadFailed();
	public abstract void onProgess(float process);
	public void onPreDownload(){};
	public void onContentLength(float max){}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onPreDownload();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean result = true;
		InputStream inStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			Thread.sleep(150);
			URL url = new URL(params[0]);
			URLConnection conn = url.openConnection();
			conn.connect();
			int downloadedSize = 0;//当前下载的数据大小
			// This is the divisor for progress fractions, so a server that sends no length makes
			// every fraction meaningless.
			fMax = conn.getContentLength();
			onContentLength(fMax);
			inStream = conn.getInputStream();
			File dir = new File(SCENE_FOLDER);
			if (!dir.exists()){
				dir.mkdirs();
			}
			File file = new File(SCENE_FILE);
			if (!file.exists()) {
				file.createNewFile();
			}
			// A plain FileOutputStream truncates any existing file, so each run downloads from
			// byte zero with no resume.
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(file), 1024);
			int nCurSize = 0;
			byte[] buffer = new byte[1024];
			while (true) {
				if ((nCurSize = inStream.read(buffer)) == -1) {
					bufferedOutputStream.flush();
					break;
				}
				bufferedOutputStream.write(buffer, 0, nCurSize);
				downloadedSize = downloadedSize + nCurSize;
				// Passes the running byte total; onProgressUpdate divides it by fMax on the UI
				// thread, so 512 of 1024 bytes reports 0.5.
				publishProgress(downloadedSize);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			result = false;
		} catch (ConnectException e2) {
			e2.printStackTrace();
			result = false;
		} catch (IOException e1) {
			e1.printStackTrace();
			result = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A failed download leaves ok false and skips extraction; a good download can still end
		// false if unzipping throws.
		boolean ok = result;
		if (result) {
			File f = new File(SCENE_FILE);
			try {
				UpZipUtil.upZipFile(f, SCENE_FOLDER);
			} catch (ZipException e) {
				e.printStackTrace();
				ok = false;
			} catch (IOException e) {
				e.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		onProgess((float)values[0]/fMax);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {// 解压成功
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
		} else {// 下载或解压失败
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAILED);
		}
	}
}
