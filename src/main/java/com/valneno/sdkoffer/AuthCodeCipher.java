package com.valneno.sdkoffer;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * authcode加密：md5派生密钥，4位随机密钥前缀，类RC4密钥流，去掉'='的base64
 */
public class AuthCodeCipher {
	private static final int CKEY_LENGTH = 4;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String authcodeEncode(String data, String key) {
		String md5Key = md5(key);
		String keya = md5(md5Key.substring(0, 16));
		String keyb = md5(md5Key.substring(16, 32));
		String keyc = md5("" + System.nanoTime()).substring(32 - CKEY_LENGTH);
		String cryptkey = keya + md5(keya + keyc);
		// 10位有效期(0为不过期) + 16位校验 + 数据
		byte[] input = ("0000000000" + md5(data + keyb).substring(0, 16) + data)
				.getBytes(UTF8);
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + box[i] + cryptkey.charAt(i % cryptkey.length())) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] result = new byte[input.length];
		for (int i = 0, a = 0, j = 0; i < input.length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			result[i] = (byte) (input[i] ^ box[(box[a] + box[j]) % 256]);
		}
		return keyc + Base64.encodeToString(result, Base64.NO_WRAP).replace("=", "");
	}

	private static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
