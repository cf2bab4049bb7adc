/*
 * Converts a string to UTF-8 bytes and returns their Base64 text without trailing padding.
 */
package com.sylavik.metotv.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class EncodeUtils
{
	public static String base64Encode(String str) 
	{
		byte[] encodeByte = str.getBytes(StandardCharsets.UTF_8);
		return Base64.encodeToString(encodeByte, Base64.NO_PADDING);
	}
}
