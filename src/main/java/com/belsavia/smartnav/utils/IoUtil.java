package com.belsavia.smartnav.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.belsavia.smartnav.SmartNav;
import com.belsavia.smartnav.constants.MainConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Locale;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

/**
 * File and web helpers over the app's cache folder: routes, buses, images, tiles and crash logs
 * each have a folder of their own under it.
 */
public final class IoUtil implements MainConstants {
	private static final String[] CACHE_FOLDERS = { "crashes", "routes", "images", "buses", "tiles" };
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	private IoUtil() {
	}

	public static void initCache() {
		for (String folder : CACHE_FOLDERS)
			new File(getCacheDir(), folder).mkdirs();
	}

	public static String getCacheDir() {
		return SmartNav.getContext().getCacheDir().getAbsolutePath();
	}

	public static long getFolderSize(File folder) {
		long size = 0;
		File[] files = folder.listFiles();
		if (files == null)
			return folder.length();
		for (File file : files)
			size += getFolderSize(file);
		return size;
	}

	/**
	 * Returns the size in its largest whole unit as {number, unit}, the number with the given
	 * count of decimals. For example, 1536 with 2 digits gives {"1.50", "KB"}.
	 */
	public static String[] formatSize(long size, int digits) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new String[] { String.format(Locale.US, "%." + digits + "f", value), SIZE_UNITS[unit] };
	}

	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void deleteContents(File folder) throws IOException {
		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("not a readable folder: " + folder);
		for (File file : files) {
			if (file.isDirectory())
				deleteContents(file);
			if (!file.delete())
				throw new IOException("failed to delete: " + file);
		}
	}

	public static InputStream getFromFile(String path) {
		try {
			return new FileInputStream(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Closes a stream that a failed read may have left open; null and a failed close are ignored.
	 */
	public static void closeQuietly(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveToFile(InputStream in, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			for (int count; (count = in.read(buffer)) != -1;)
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}

	public static void saveToPng(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, out);
		} finally {
			out.close();
		}
	}

	/**
	 * GETs the URL and returns the body, or null on any failure or a status other than 200, so
	 * that no error page is cached.
	 */
	public static InputStream getFromWeb(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
			connection.setReadTimeout(HTTP_CONNECTION_TIMEOUT);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				return connection.getInputStream();
			connection.disconnect();
		} catch (IOException e) {
			Log.e("nav", "getFromWeb failed: " + url, e);
		}
		return null;
	}

	/**
	 * The HTTP client for the service calls. Its routes follow the platform's proxy setting, as
	 * HttpURLConnection does.
	 */
	public static DefaultHttpClient newHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		DefaultHttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(schemeRegistry));
		client.setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
		return client;
	}
}
