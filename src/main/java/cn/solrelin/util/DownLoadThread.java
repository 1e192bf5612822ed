/*
 * Downloads a zip over HTTP into a folder on a background thread, resuming from the length of any
 * partial file already on disk, then unzips it with UpZipUtil. run() asks getCurPosition() for the
 * resume offset, sends a Range request, appends bytes at that offset, and posts progress messages
 * to mHandler. mHandler turns these messages into calls to the abstract callbacks. When reading
 * stops early, a pause with the reached fraction is reported; otherwise the archive is extracted
 * and a finish result is sent.
 */
package cn.solrelin.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

public abstract class DownLoadThread extends Thread {
	private Activity mAct;
	private String sURL;
	private long lMax;
	private String SCENE_FOLDER;
	private String SCENE_FILE;
	private final static int MSG_DOWNLOAD_FINISH = 1000;
	private final static int MSG_DOWNLOAD_PAUSE = 1001;
	private final static int MSG_DOWNLOAD_PROGRESS = 1002;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object, and
	 * the callbacks run there rather than on the download thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_DOWNLOAD_PROGRESS){
				onProgess((Float)msg.obj);
			}else if(msg.what == MSG_DOWNLOAD_FINISH){
				downLoadFinish((Boolean)msg.obj);
			}else if(msg.what == MSG_DOWNLOAD_PAUSE){
				downLoadPause((Float)msg.obj);
			}
		}
	};
	
	/**
	 * @param ctx    activity that owns the download
	 * @param url    address of the zip file
	 * @param folder target folder
	 * @param file   name of the downloaded file inside the folder
	 * */
	public DownLoadThread(Context ctx,String url,String folder,String file) {
		mAct = (Activity)ctx;
		sURL = url;	
		SCENE_FOLDER = folder;
		SCENE_FILE = SCENE_FOLDER+File.separator+file;
	}
	
	public abstract void onProgess(float process);
	public void onContentLength(float max){}
	public abstract void downLoadFinish(boolean result);
	public abstract void downLoadPause(float process);
	
	/**
	 * Gives the resume offset: the size of the partial file, or 0 after creating the folder and an
	 * empty file when none exists yet.
	 */
	public long getCurPosition(){
		File dir = new File(SCENE_FOLDER);
		if (!dir.exists()){
			dir.mkdirs();
		}
		File file = new File(SCENE_FILE);
		long nStart = 0l;
		if(file.exists()){//文件存在时  
			nStart = file.length();  
        }else{  
            try {  
            	file.createNewFile();
            } catch (IOException e) {  
                e.printStackTrace();  
            }  
        } 
		return nStart;
	}
	
	@Override
	public void run() {
		super.run();
		RandomAccessFile outFile = null;
		InputStream inStream = null;
		long count = getCurPosition();
		boolean result = true;
		try {
			outFile = new RandomAccessFile(SCENE_FILE,"rw");
			URL url=new URL(sURL);
			HttpURLConnection conn= (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("User-Agent", "NetFox");//服务器将据此识别客户端
			// Asks only for bytes from the current offset onward, so a server that honours ranges
			// replies with the remaining tail.
			conn.setRequestProperty("RANGE","bytes="+(int)count+"-");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)// 服务器不支持断点续传, 发来整个文件: 从头写
				count = 0;
			outFile.seek(count);
			// The total is the remaining length plus the offset; for example, 400 bytes on disk
			// and 600 sent gives lMax 1000, so progress starts at 0.4.
			lMax = conn.getContentLength()+count;
			onContentLength(lMax);
            inStream = conn.getInputStream();
            byte[] buffer =new byte[1024];  
            int readLen = 0;  
            // Leaving the activity ends the loop without an exception, so count stays below lMax
            // and the finally block reports a pause instead of a finish.
            while (!mAct.isFinishing() && (readLen = inStream.read(buffer, 0, 1024)) != -1){  
            	outFile.write(buffer,0,readLen); 
                count += readLen;
                Message msg = mHandler.obtainMessage();
                msg.what=MSG_DOWNLOAD_PROGRESS;
                msg.obj = (float)count/(float)lMax;
                mHandler.sendMessage(msg);
            } 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		}catch (MalformedURLException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = inStream != null;// 读取中连接断开时按暂停处理
		}finally{
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(outFile != null){
				try {
					outFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A result of false here comes only from the catch blocks and skips both the pause
			// check and extraction, going straight to a failed finish.
			if (result) {
				if (count < lMax) {//下载暂停
					Message msg = mHandler.obtainMessage();
					msg.obj = (float) count / (float) lMax;
					msg.what = MSG_DOWNLOAD_PAUSE;
					mHandler.sendMessage(msg);
					return;
				}
				// Extraction runs only after count has reached lMax, so a partial archive is never
				// unzipped.
				File f = new File(SCENE_FILE);
				try {
					UpZipUtil.upZipFile(f, SCENE_FOLDER);
				} catch (ZipException e) {
					e.printStackTrace();
					result = false;
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_DOWNLOAD_FINISH;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}
	}

}
