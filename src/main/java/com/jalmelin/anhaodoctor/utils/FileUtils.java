package com.jalmelin.anhaodoctor.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import android.text.TextUtils;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.Configuration;

/**
 * Cache file names, file sizes and avatar URLs.
 */
public class FileUtils {
	
	/**
	 * The MD5 of url in lower-case hex, for example "http://host/a.jpg" gives 32 hex digits. The
	 * same name is the disk cache file name and the memory cache key. An empty or null url gives
	 * "".
	 */
	public static String getCacheFileName(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(url.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : hash) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has MD5.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// And UTF-8.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * cached true gives the cache name, the same as getCacheFileName(url). cached false gives the
	 * name for a copy saved outside the cache: the cache name plus the extension of the URL's last
	 * path segment, or ".jpg" when it has none, for example "…/a.png" gives "<md5>.png".
	 */
	public static String getCacheFileName(String url, boolean cached) {
		String name = getCacheFileName(url);
		if (cached || TextUtils.isEmpty(name)) {
			return name;
		}
		String path = url;
		// Query and fragment are not part of the file name.
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		String segment = path.substring(path.lastIndexOf('/') + 1);
		int dot = segment.lastIndexOf('.');
		String extension = ".jpg";
		if (dot > 0 && dot < segment.length() - 1) {
			extension = segment.substring(dot).toLowerCase();
		}
		return name + extension;
	}
	
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
	
	/**
	 * Bytes in a file, or in all files under a directory. A missing file counts 0.
	 */
	public static long getFileSize(File f) {
		long size = 0;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					size += getFileSize(child);
				}
			}
		} else if (f.exists()) {
			size = f.length();
		}
		return size;
	}
	
	/**
	 * Bytes as text with two decimals: 0 gives "0B", 1536 gives "1.50KB", then MB and GB.
	 */
	public static String FormetFileSize(long bytes) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1048576L) {
			return df.format((double) bytes / 1024) + "KB";
		} else if (bytes < 1073741824L) {
			return df.format((double) bytes / 1048576) + "MB";
		} else {
			return df.format((double) bytes / 1073741824) + "GB";
		}
	}
	
	/**
	 * Avatar URL of a user (patient), server_pic_url + "avatar/user/" + uid.
	 */
	public static String getHeadImageById(int uid) {
		Configuration cfg = AnhaoApplication.getApp().getConfiguration();
		return cfg.server_pic_url + "avatar/user/" + uid;
	}
	
	/**
	 * Avatar URL of a doctor, server_pic_url + "avatar/doctor/" + uid.
	 */
	public static String getDoctorHeadImageById(int uid) {
		Configuration cfg = AnhaoApplication.getApp().getConfiguration();
		return cfg.server_pic_url + "avatar/doctor/" + uid;
	}
}
