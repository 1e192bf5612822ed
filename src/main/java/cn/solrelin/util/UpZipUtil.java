/*
 * Extracts each entry of a zip archive into a target directory, creating parent directories as
 * needed and copying file contents in 1 KB chunks. Entries whose canonical path falls outside the
 * target directory are skipped. Any path that already exists is left untouched.
 */
package cn.solrelin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UpZipUtil {
	/**
	 * zipFile:需要解压的文件 fileUrl:解压到的文件目录
	 */
	public static void upZipFile(File zipFile, String fileUrl)
			throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry entry = ((ZipEntry) entries.nextElement());
			InputStream in = zf.getInputStream(entry);

			File desFile = new File(fileUrl + File.separator + entry.getName());
			// 跳过解压后会落在目标目录之外的条目
			String destDir = new File(fileUrl).getCanonicalPath() + File.separator;
			if (!desFile.getCanonicalPath().startsWith(destDir)) {
				in.close();
				continue;
			}
			OutputStream out = null;
			// Existing files and directories are neither overwritten nor merged; for those entries
			// only the stream is closed.
			if (!desFile.exists()) {
				File fileParentDir = desFile.getParentFile();
				if (!fileParentDir.exists()) {
					fileParentDir.mkdirs();
				}
				if (!entry.isDirectory()) {
					// 如果是文件，采用保存文件的方法
					desFile.createNewFile();
					out = new FileOutputStream(desFile);
					byte buffer[] = new byte[1024];
					int realLength;
					// read returns -1 at the end of the stream, and the loop also stops if it
					// returns 0.
					while ((realLength = in.read(buffer)) > 0) {
						out.write(buffer, 0, realLength);
					}
				} else {
					// 如果是目录，采用创建目录的方法
					desFile.mkdir();// 创建目录
				}
			}
			in.close();
			if (out != null) {
				out.close();
			}
		}
		zf.close();
	}

}
