/*
 * Loads numbered image sequences into Bitmap arrays and rescales them to the screen. The images
 * come from app drawables, from a directory on disk, or from asset and local files that are either
 * DES-decrypted or have leading bytes stripped. Each batch method builds names from a prefix plus
 * the array index (prefix0, prefix1, …), so the caller sizes the array and the method fills each
 * slot in order. Scale factors come from the screen height or density in DisplayMetrics.
 * recyArrBmp frees the bitmaps these methods create once the caller is done with them.
 */
package cn.solrelin.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EMBitmapUtil {
	/**
	 * 解码drawable资源中的图片
	 * 
	 * @param mContext
	 * @param bmpArr
	 *            要存放的bitmap数组
	 * @param bitmapPrefix
	 *            图片前缀
	 * @param isScale
	 *            是否需要缩放
	 */
	public static void decodeBmp(Context mContext,
			Bitmap[] bmpArr, String bitmapPrefix, boolean isScale) {

		// The array length decides how many images are loaded, so names run from prefix0 up to
		// prefix(count-1).
		int count = bmpArr.length;
		Bitmap bitmap;
		Resources res = mContext.getResources();

		// The scale maps a screen 320 dp tall to the actual height in pixels: 1280 px at density 2
		// gives 1280 / (320 * 2) = 2.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// 计算缩放比例
		float scale = dm.heightPixels / (320.0f * dm.density);
		int i;
		for (i = 0; i < count; i++) {
			// The drawable is looked up by name at run time, so prefix "bg" with i = 3 resolves
			// the drawable named bg3.
			int id = res.getIdentifier(String.format("%s%d", bitmapPrefix, i),
					"drawable", mContext.getPackageName());
			if (isScale) {
				// The image is decoded at its stored size first so that the scaled copy can be
				// sized from its width and height.
				bitmap = BitmapFactory.decodeResource(res, id);
				bmpArr[i] = Bitmap.createScaledBitmap(bitmap,
						Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
			} else {
				bmpArr[i] = BitmapFactory.decodeResource(res, id);
			}
		}
	}

	/**
	 * 自动判断使用指定目录中的图片还是drawable资源中的图片
	 * 
	 * @param mContext
	 * @param bmpArr
	 * @param bmpPrefix
	 *            前缀
	 * @param pngPath
	 *            存放路径
	 * @param isScale
	 *            是否需要缩放
	 */
	public static void decodeBmpAutoPath(Context mContext,
			Bitmap[] bmpArr, String bmpPrefix, String pngPath,
			boolean isScale) {
		// 图片个数
		int totalPic = bmpArr.length;
		Bitmap bitmap = null;
		Resources res = mContext.getResources();
		// Records whether the image came from pngPath, because images from disk and drawables are
		// scaled by different rules below.
		boolean isFromOtherPath;
		String filePath;
		float scaleNum = 1.0f;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// For each index the lookup order is pngPath/prefixN.png, then pngPath/prefixN.jpg, then
		// the drawable named prefixN.
		for (int i = 0; i < totalPic; i++) {
			isFromOtherPath = false;
			// 先尝试png格式 如果不存在可能为jpg格式
			filePath = String
					.format(pngPath + File.separator + "%s%d.png", bmpPrefix, i);

			// 尝试获取图片资源
			if (new File(filePath).exists()) {
				bitmap = BitmapFactory.decodeFile(filePath);
				isFromOtherPath = true;
			} else {
				filePath = String.format(pngPath + File.separator
						+ "%s%d.jpg", bmpPrefix, i);
				if (new File(filePath).exists()) {
					bitmap = BitmapFactory.decodeFile(filePath);
					isFromOtherPath = true;
				} else {
					// Reached only when neither file exists on disk.
					int id = res.getIdentifier(
							String.format("%s%d", bmpPrefix, i), "drawable",
							mContext.getPackageName());
					bitmap = BitmapFactory.decodeResource(res, id);

				}
			}
			if (isScale) {
				if (isFromOtherPath) {
					// Against a 480 px screen height: 960 px gives 2, 720 px gives 1.5.
					scaleNum = dm.heightPixels / 480f;
				} else {
					scaleNum = dm.heightPixels / (320.0f * dm.density);
				}
			} else {
				// Without isScale, disk images are still scaled by density relative to 1.5, so
				// density 3 gives 2 and density 1.5 gives 1. Drawables keep their decoded size.
				if (isFromOtherPath) {
					scaleNum = dm.density / 1.5f;
				} else {
					scaleNum = 1;
				}
			}
			// 压缩图片

			bmpArr[i] = Bitmap.createScaledBitmap(bitmap,
					Math.round(bitmap.getWidth() * scaleNum),
					Math.round(bitmap.getHeight() * scaleNum), true);

		}
	}

	/**
	 * 从sdcard解码图片
	 * 
	 * @param mContext
	 * @param bmpArr
	 * @param bmpPrefix
	 *            前缀
	 * @param pngPath
	 *            存放路径
	 * @param isScale
	 *            是否需要缩放
	 */
	public static void decodeBmpFromSDCard(Context mContext,
			Bitmap[] bmpArr, String bmpPrefix, String pngPath,
			boolean isScale) {
		// 图片个数
		int totalPic = bmpArr.length;
		Bitmap bitmap = null;
		String filePath;
		float scaleNum = 1.0f;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Unlike decodeBmpAutoPath there is no drawable fallback. When the .png is absent, the
		// .jpg path is decoded whether or not it exists.
		for (int i = 0; i < totalPic; i++) {
			// 先尝试png格式 如果不存在可能为jpg格式
			filePath = String
					.format(pngPath + File.separator + "%s%d.png", bmpPrefix, i);

			// 尝试获取图片资源
			if (!new File(filePath).exists()) {
				filePath = String.format(pngPath + File.separator
						+ "%s%d.jpg", bmpPrefix, i);

			}
			// decodeFile returns null for a file that is missing or cannot be decoded.
			bitmap = BitmapFactory.decodeFile(filePath);
			if (isScale) {
				// 计算缩放比例 e.g. 960*640 缩放比例为2
				scaleNum = dm.heightPixels / 480f;
			} else {
				// Uses the same density rule as for disk images in decodeBmpAutoPath. At density 2
				// the factor is 2 / 1.5 ≈ 1.33, so a 90 px wide image becomes 120 px.
				scaleNum = dm.density / 1.5f;
			}
			bmpArr[i] = Bitmap.createScaledBitmap(bitmap,
					Math.round(bitmap.getWidth() * scaleNum),
					Math.round(bitmap.getHeight() * scaleNum), true);
		}
	}

	/**
	 * 解密byte[]
	 * 
	 * @param data
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static byte[] decrypt(byte[] data, String key) throws Exception {
		SecureRandom sr = new SecureRandom();
		// DESKeySpec takes the first 8 bytes of the key string in the default charset and throws
		// if the string is shorter. The "DES" transformation uses the provider's default mode and
		// padding.
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey securekey = keyFactory.generateSecret(dks);
		Cipher cipher = Cipher.getInstance("DES");
		// 用密匙初始化Cipher对象
		cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
		// doFinal throws when the key or padding does not match. Both callers catch this and
		// return null.
		return cipher.doFinal(data);
	}

	/**
	 * 批量解码图片 采用每个图片加密为data文件
	 * 
	 * @param mContext
	 * @param scale
	 *            缩放比例
	 * @param passwd
	 *            密码
	 * @param isDecrypt
	 *            是否解密
	 * @param totalPic
	 *            图片数量
	 * @param bitmapPrefix
	 *            前缀
	 * @return
	 */
	public static Bitmap[] decryptArrBitmap(Context mContext,
			float scale, String passwd, boolean isDecrypt, int totalPic,
			String bitmapPrefix) {
		// Each slot holds whatever decryptBitmap returns, which is null when that asset cannot be
		// read, decrypted or decoded.
		Bitmap[] bmpArr = new Bitmap[totalPic];

		// Asset names are the prefix, the index and ".data", so "img" with i = 2 opens img2.data.
		for (int i = 0; i < totalPic; i++) {
			// 批量解码
			bmpArr[i] = decryptBitmap(mContext, scale, passwd, isDecrypt,
					String.format("%s%d.data", bitmapPrefix, i));
		}
		return bmpArr;
	}

	/**
	 * 解码图片(需要加密的图片格式为data)
	 * 
	 * @param mContext
	 * @param scale
	 * @param passwd
	 * @param isDecrypt
	 *            是否解密
	 * @param fileName
	 *            文件名
	 * @return
	 */
	public static Bitmap decryptBitmap(Context mContext, float scale,
			String passwd, boolean isDecrypt, String fileName) {
		Bitmap bm = null;
		InputStream is = null;
		// 再进行解密

		try {
			// The whole asset is read in one read call sized by available(); null is returned if
			// the asset cannot be opened, read, decrypted or decoded.
			is = mContext.getAssets().open(fileName);
			int len = is.available();
			byte[] data = new byte[len];
			// 读取文件 byte[]
			is.read(data);
			byte[] result = null;
			if (isDecrypt) {
				// 如果需要解密
				try {
					result = decrypt(data, passwd);
				} catch (Exception e) {
					e.printStackTrace();
					return null;// 解密失败
				}
			} else {
				// 否则 根据passwd跳过前passwd个字节
				int skip = Integer.valueOf(passwd);
				// When not decrypting, passwd holds a byte count as decimal text, and the file
				// must be at least that long. With skip 4 on a 10-byte file, data[4..9] becomes
				// temp[0..5].
				byte[] temp = new byte[len - skip];
				int index = 0;
				for (byte b : data) {
					if (index >= skip) {
						// 跳过skip个字节
						temp[index - skip] = b;
					}
					index++;
				}
				result = temp;
			}

			// A scale of exactly 1 decodes without a copy. Otherwise the decoded image is resized
			// and the unscaled original is recycled, so only the scaled bitmap stays in memory.
			if (scale == 1) {
				bm = BitmapFactory.decodeByteArray(result, 0, result.length);
			} else {
				Bitmap temp = BitmapFactory.decodeByteArray(result, 0, result.length);
				if (temp == null)// 不是图片
					return null;
				bm = Bitmap.createScaledBitmap(temp,
						Math.round(temp.getWidth() * scale),
						Math.round(temp.getHeight() * scale), true);
				temp.recycle();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	/**
	 * 直接读取本地加密过的文件的bitmap
	 * 
	 * @param mContext
	 * @param scale
	 * @param passwd
	 * @param isDecrypt
	 * @param filePath
	 *            本地文件路径
	 * @return
	 */
	public static Bitmap decryptBitmapFromSDCard(Context mContext,
			float scale, String passwd, boolean isDecrypt, String filePath) {
		Bitmap bm = null;
		InputStream is = null;
		// 再进行解密

		try {
			is = new FileInputStream(filePath);
			// Reads the whole file in one read sized by available(), the same way decryptBitmap
			// reads an asset. The decrypt, skip and scale steps that follow match decryptBitmap.
			int len = is.available();
			byte[] data = new byte[len];
			// 读取文件 byte[]
			is.read(data);
			byte[] result = null;
			if (isDecrypt) {
				// 如果需要解密
				try {
					result = decrypt(data, passwd);
				} catch (Exception e) {
					e.printStackTrace();
					return null;// 解密失败
				}
			} else {
				// 否则 根据passwd跳过前passwd个字节
				int skip = Integer.valueOf(passwd);
				byte[] temp = new byte[len - skip];
				int index = 0;
				for (byte b : data) {
					// This loop copies the same bytes as the one in decryptBitmap: indexes below
					// skip are dropped and the rest are shifted down by skip.
					if (index < skip) {
						index++;
					} else {
						// 跳过skip个字节
						temp[index - skip] = b;
						index++;
					}
				}
				result = temp;
			}

			if (scale == 1) {
				bm = BitmapFactory.decodeByteArray(result, 0, result.length);
			} else {
				Bitmap temp = BitmapFactory.decodeByteArray(result, 0, result.length);
				if (temp == null)// 不是图片
					return null;
				bm = Bitmap.createScaledBitmap(temp,
						Math.round(temp.getWidth() * scale),
						Math.round(temp.getHeight() * scale), true);
				temp.recycle();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}


	/**
	 * 回收数组中的bitmap
	 * 
	 * @param bmpArr
	 */
	public static void recyArrBmp(Bitmap[] bmpArr) {
		// Null arrays, null slots and bitmaps that are already recycled are skipped, so calling
		// this twice on one array does nothing more. The slots are not cleared, so they still hold
		// the recycled bitmaps afterward.
		if (bmpArr != null) {
			for (Bitmap bm : bmpArr) {
				if (bm != null && !bm.isRecycled()) {
					bm.recycle();
				}
			}
		}
	}

}
