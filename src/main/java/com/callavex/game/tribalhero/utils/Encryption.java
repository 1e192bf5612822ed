/*
 * Encrypts and decrypts text with a key derived from a seed string. getRawKey runs
 * PBKDF2-HMAC-SHA1 over the seed, using it as both password and salt with 10000 iterations, and
 * produces a 128-bit key. encrypt applies the "AES" cipher and returns uppercase hex. decrypt
 * parses the hex, derives the same key and returns the decoded string. Both public methods return
 * null on an empty argument or on any exception. A lazily created singleton exposes them, while
 * the hex helpers are static.
 */
package com.callavex.game.tribalhero.utils;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类
 */
public class Encryption {
	private static Encryption	encryption = null;
	/**
	 * 私钥字串
	 */
	public String				str_salt;
	/**
	 * 私钥字节数组
	 */
	public byte[]				bytes_salt;

	/**
	 * 单例模式
	 * 
	 * @return
	 */
	public static synchronized Encryption getInstance() {
		// Because the method is synchronized, concurrent first calls create only one instance.
		if (null == encryption) {
			encryption = new Encryption();
		}
		return encryption;
	}

	/**
	 * 构造函数私有 单例模式
	 */
	private Encryption() {

	}

	private static final String	HEX	= "0123456789ABCDEF";

	/**
	 * 说明：字符串转换成十六进制的文本字符串
	 * 
	 * @param txt
	 * @return
	 */
	public static String toHex(String txt) {
		return toHex(txt.getBytes());
	}

	/**
	 * 说明：字节数组转换成十六进制的文本字符串
	 * 
	 * @param raw
	 * @return
	 */
	public static String toHex(byte[] raw) {
		if (raw != null) {
			// The buffer is sized for two hex characters per byte.
			final StringBuffer sb = new StringBuffer(raw.length * 2);
			for (int i = 0; i < raw.length; i++) {
				appendHex(sb, raw[i]);
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	private static void appendHex(final StringBuffer sb, final byte b) {
		// Masking with 0x0f removes sign extension, so byte -1 (0xFF) becomes "FF" rather than an
		// index error.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * 说明：密匙 (PBKDF2, 种子兼作口令和盐, 因密文不带盐; 同一种子在各平台得到同一 128 位密钥)
	 * 
	 * @param seed
	 * @return
	 * @throws Exception
	 */
	private static byte[] getRawKey(byte[] seed) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// Every call re-derives the key, so the same seed always yields the same 16-byte key; new
		// String(seed) uses the platform default charset.
		final SecretKey skey = factory.generateSecret(new PBEKeySpec(new String(seed).toCharArray(), seed, 10000, 128));
		return skey.getEncoded();
	}

	/**
	 * 说明：字节流加密
	 * 
	 * @param key
	 * @param clear
	 * @return
	 * @throws Exception
	 */
	private static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	/**
	 * 字节流解密
	 * 
	 * @param key
	 * @param encrypted
	 * @return
	 * @throws Exception
	 */
	private static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}

	/**
	 * 16进制字符串转字节数组
	 * 
	 * @param str
	 * @return
	 */
	public static byte[] toByte(String str) {
		// An odd-length string ignores its last character, so "4A1" gives one byte 0x4A. Non-hex
		// pairs make Integer.valueOf throw NumberFormatException.
		int size = str.length() / 2;
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (Integer.valueOf(str.substring(i * 2, i * 2 + 2), 16)).byteValue();
		}
		return b;
	}

	/**
	 * 16进制转为string类型
	 * 
	 * @param str
	 * @return
	 */
	public static String fromHex(String str) {
		// The bytes are decoded with the platform default charset.
		return new String(toByte(str));
	}

	/**
	 * 文本加密
	 * 
	 * @param seed
	 *            生成密钥的种子
	 * @param cleartext
	 *            明文
	 * @return
	 */
	public String encrypt(String seed, String cleartext) {
		// A null seed or text passes this check, but the getBytes call inside the try then throws,
		// and the catch makes the method return null.
		if (!"".equals(seed) && !"".equals(cleartext)) {
			byte[] result = null;
			String msg = null;
			try {
				byte[] rawKey = getRawKey(seed.getBytes());
				result = encrypt(rawKey, ((cleartext).getBytes()));
				msg = toHex(result);
				return msg;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String decrypt(String seed, String encrypted) {
		if (!"".equals(seed) && !"".equals(encrypted)) {
			byte[] rawKey = null;
			byte[] enc = null;
			byte[] result = null;
			String msg = null;
			try {
				rawKey = getRawKey(seed.getBytes());
				// Malformed hex from toByte and any cipher failure, such as a wrong seed, land in
				// the catch. They are logged and the method returns null.
				enc = (toByte(encrypted));
				result = decrypt(rawKey, enc);
				msg = new String(result);
				return msg;
			} catch (Exception e) {
				Log.v("qq", "错误抛出：" + e);
				e.printStackTrace();
			}
		}
		return null;
	}
}
