package com.android.apktouch.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.BitmapDrawable;
import android.liqucn.util.LQLog;
import android.liqucn.util.StringUtil;
import android.liqucn.util.codec.MD5;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.cache.impl.DataTranslatorImpl;
import com.android.apktouch.cache.impl.UrlTranslatorImpl;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Fetches api answers and images for the screens. A request is registered with an id and a
 * listener; its data comes from the disk cache while the entry is fresh, else from the server
 * (GET or POST as the request says), and is kept on disk for the request's expiry. The listener is
 * called once, on the main thread, with the id and the RequestInfo it registered.
 */
public class CacheManager implements CacheConstants {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	private static CacheManager sInstance;

	private final Context mContext;
	private final IUrlTranslator mUrlTranslator = new UrlTranslatorImpl();
	private final IDataTranslator mDataTranslator = new DataTranslatorImpl();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CacheDbHelper mDbHelper;
	/**
	 * Registrations whose outcome has not been delivered. Only a registration still listed here
	 * gets its callback, so unregistering drops it.
	 */
	private final List<CacheFutureTask> mPending = new ArrayList<CacheFutureTask>();

	public static synchronized CacheManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CacheManager(context.getApplicationContext());
		}
		return sInstance;
	}

	private CacheManager(Context context) {
		mContext = context;
		mDbHelper = new CacheDbHelper(context);
	}

	/**
	 * Starts loading the request in the background. The listener (may be null) gets exactly one
	 * callback on the main thread.
	 */
	public void register(int id, RequestInfo r, OnCacheListener l) {
		CacheFutureTask task = new CacheFutureTask(this, id, new DownloadTask(this, r), l);
		synchronized (mPending) {
			mPending.add(task);
		}
		ThreadManager.exec(task);
	}

	/**
	 * Drops every undelivered registration of this listener; the ones not started yet are not run.
	 */
	public void unregister(OnCacheListener l) {
		for (CacheFutureTask task : drop(l, 0, null)) {
			task.cancel(false);
		}
	}

	/**
	 * Drops the registrations of this listener with this id whose request has the same type and
	 * uri (r may be a new instance). With cancel set, their fetch is stopped too.
	 */
	public void unregister(int id, RequestInfo r, OnCacheListener l, boolean cancel) {
		for (CacheFutureTask task : drop(l, id, r)) {
			if (cancel) {
				task.cancel(true);
			}
		}
	}

	/** Takes the undelivered registrations of l (with r given, only the matching ones) off the list. */
	private List<CacheFutureTask> drop(OnCacheListener l, int id, RequestInfo r) {
		List<CacheFutureTask> dropped = new ArrayList<CacheFutureTask>();
		synchronized (mPending) {
			for (CacheFutureTask task : mPending) {
				RequestInfo info = task.getTask().mTaskInfo;
				if (task.mListener == l && (r == null || task.mId == id && info.mType == r.mType
						&& StringUtil.equals(info.mUri, r.mUri))) {
					dropped.add(task);
				}
			}
			mPending.removeAll(dropped);
		}
		return dropped;
	}

	/**
	 * Deletes the cached entries (index rows and files) the where clause selects, for example
	 * "auth_level>=2".
	 */
	public void cleanCache(String where, String[] whereArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.query(CACHE_TABLE, new String[] { COLUMN_PATH }, where, whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				new File(c.getString(0)).delete();
			}
		} finally {
			c.close();
		}
		db.delete(CACHE_TABLE, where, whereArgs);
	}

	/**
	 * Called by the task on its worker thread when it ends (or on the caller's thread when it is
	 * cancelled). Posts the outcome to the main thread.
	 */
	void onTaskDone(final CacheFutureTask task) {
		if (task.isCancelled()) {
			synchronized (mPending) {
				mPending.remove(task);
			}
			return;
		}
		Object data = null;
		CacheException error = null;
		try {
			data = task.get();
		} catch (Exception e) {
			error = toCacheException(e instanceof ExecutionException ? e.getCause() : e);
		}
		final Object result = data;
		final CacheException exception = error;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean registered;
				synchronized (mPending) {
					registered = mPending.remove(task);
				}
				if (!registered || task.mListener == null) {
					return;
				}
				RequestInfo r = task.getTask().mTaskInfo;
				if (exception == null) {
					task.mListener.onCacheSuccess(task.mId, r, result);
				} else {
					task.mListener.onCacheFailed(task.mId, r, exception);
				}
			}
		});
	}

	private static CacheException toCacheException(Throwable t) {
		if (t instanceof CacheException) {
			return (CacheException) t;
		}
		LQLog.logE("cache task failed: " + t, t);
		return new CacheException(CacheException.ERROR_CODE_UNKNOWN_ERROR, String.valueOf(t), null);
	}

	/**
	 * Runs on a worker thread: the cached data while fresh, else the server's.
	 */
	Object load(RequestInfo r) throws CacheException {
		String name = getFileName(r);
		boolean keep = r.mUseCache && r.mExpires != 0;
		if (keep) {
			CacheInfo info = queryInfo(name);
			long now = System.currentTimeMillis();
			if (info != null && CacheInfo.isFresh(info.updateTime, r.mExpires, now)) {
				Object data = translate(r, new File(info.path));
				if (data != null) {
					touch(name, now);
					return data;
				}
				removeEntry(name, new File(info.path));
			}
		}

		byte[] body = fetch(r);
		if (r.mType == ResType.api) {
			checkApiResponse(body);
		}
		File tmp;
		try {
			tmp = File.createTempFile(name, null, CacheFiles.getCacheDir(mContext));
			writeFile(tmp, body);
		} catch (IOException e) {
			throw new CacheException(CacheException.ERROR_CODE_SYSTEM_ERROR, "cannot store: " + e, null);
		}
		Object data = translate(r, tmp);
		File file = new File(tmp.getParentFile(), name);
		if (data != null && keep && tmp.renameTo(file)) {
			saveInfo(name, r, file);
			trim();
		} else {
			tmp.delete();
		}
		if (data == null) {
			throw new CacheException(CacheException.ERROR_CODE_UNABLE_PARSE_RESPONSE,
					"unable to read the response of " + r.mUri, null);
		}
		return data;
	}

	/**
	 * The translated data, or null when the body can't be read (an api text that can't be read, an
	 * image that does not decode).
	 */
	private Object translate(RequestInfo r, File file) {
		Object data = mDataTranslator.translator(mContext, r, Uri.fromFile(file));
		if (data instanceof BitmapDrawable && ((BitmapDrawable) data).getBitmap() == null) {
			return null;
		}
		return data;
	}

	/**
	 * Sends the request and reads the answer's body.
	 */
	private byte[] fetch(RequestInfo r) throws CacheException {
		// The translator appends to the list, so every send starts from an empty one.
		r.mRequestParams = null;
		mUrlTranslator.decodeUrl(mContext, r);
		String query = encodeParams(r.mRequestParams);
		boolean post = r.mResMethod == ResMethod.post;
		String url = r.mUri;
		if (!post && query.length() > 0) {
			url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		LQLog.logD((post ? "POST " : "GET ") + url);

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (post) {
				byte[] form = query.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(form.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(form);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				int code = status == HttpURLConnection.HTTP_NOT_FOUND
						? CacheException.ERROR_CODE_NOT_FOUND_INTERFACE : CacheException.ERROR_CODE_SERVER_ERROR;
				throw new CacheException(code, "HTTP " + status + " for " + r.mUri, null);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				return bytes.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LQLog.logW("network error for " + r.mUri + ": " + e);
			throw new CacheException(CacheException.ERROR_CODE_NOT_NETWORK, String.valueOf(e), null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=');
				if (p.getValue() != null) {
					sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * An empty answer is illegal (-1); a JSON object holding "error_code" is the server's failure.
	 */
	private static void checkApiResponse(byte[] body) throws CacheException {
		String text = new String(body, Charset.forName("UTF-8")).trim();
		if (text.length() == 0) {
			throw new CacheException(CacheException.ERROR_CODE_ILLEGAL_RESPONSE, "empty response", text);
		}
		if (text.startsWith("{") && text.contains(KEY_ERROR_CODE)) {
			try {
				JSONObject json = new JSONObject(text);
				if (json.has(KEY_ERROR_CODE)) {
					throw new CacheException(json.optInt(KEY_ERROR_CODE, CacheException.ERROR_CODE_UNKNOWN_ERROR),
							json.optString(KEY_ERROR_MSG), text);
				}
			} catch (JSONException e) {
				// not an error answer; the parser decides
			}
		}
	}

	private static void writeFile(File file, byte[] body) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	/**
	 * Name of the request's file in the cache folder, also its key in the index: the MD5 of type,
	 * method, uri and the parameters sorted by name, leaving out t and cert_key (new every call).
	 */
	String getFileName(RequestInfo r) {
		StringBuilder sb = new StringBuilder();
		sb.append(r.mType).append('|').append(r.mResMethod).append('|').append(r.mUri);
		if (r.mParams != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(r.mParams);
			Collections.sort(params, new ListSortor.PostListSortor(1));
			for (NameValuePair p : params) {
				if (!PARAM_T.equals(p.getName()) && !PARAM_CERT_KEY.equals(p.getName())) {
					sb.append('&').append(p.getName()).append('=').append(p.getValue());
				}
			}
		}
		return MD5.md5Hex(sb.toString());
	}

	private CacheInfo queryInfo(String name) {
		Cursor c = mDbHelper.getReadableDatabase().query(CACHE_TABLE, null, COLUMN_KEY + "=?",
				new String[] { name }, null, null, null);
		try {
			return c.moveToFirst() ? readInfo(c) : null;
		} finally {
			c.close();
		}
	}

	private static CacheInfo readInfo(Cursor c) {
		CacheInfo info = new CacheInfo();
		info.key = c.getString(c.getColumnIndexOrThrow(COLUMN_KEY));
		info.path = c.getString(c.getColumnIndexOrThrow(COLUMN_PATH));
		info.size = c.getLong(c.getColumnIndexOrThrow(COLUMN_SIZE));
		info.updateTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
		info.expires = c.getLong(c.getColumnIndexOrThrow(COLUMN_EXPIRES));
		info.accessTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_ACCESS_TIME));
		return info;
	}

	private void saveInfo(String name, RequestInfo r, File file) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, name);
		values.put(COLUMN_AUTH_LEVEL, r.mAuthLevel);
		values.put(COLUMN_PATH, file.getAbsolutePath());
		values.put(COLUMN_SIZE, file.length());
		values.put(COLUMN_UPDATE_TIME, now);
		values.put(COLUMN_EXPIRES, r.mExpires);
		values.put(COLUMN_ACCESS_TIME, now);
		mDbHelper.getWritableDatabase().insertWithOnConflict(CACHE_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void touch(String name, long now) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACCESS_TIME, now);
		mDbHelper.getWritableDatabase().update(CACHE_TABLE, values, COLUMN_KEY + "=?", new String[] { name });
	}

	private void removeEntry(String name, File file) {
		file.delete();
		mDbHelper.getWritableDatabase().delete(CACHE_TABLE, COLUMN_KEY + "=?", new String[] { name });
	}

	/**
	 * Keeps the cache under MAX_CACHE_SIZE: expired entries go first (soonest expired first), then
	 * the least recently used.
	 */
	private synchronized void trim() {
		List<CacheInfo> all = new ArrayList<CacheInfo>();
		long total = 0;
		Cursor c = mDbHelper.getReadableDatabase().query(CACHE_TABLE, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				CacheInfo info = readInfo(c);
				all.add(info);
				total += info.size;
			}
		} finally {
			c.close();
		}
		if (total <= MAX_CACHE_SIZE) {
			return;
		}
		long now = System.currentTimeMillis();
		List<CacheInfo> expired = new ArrayList<CacheInfo>();
		List<CacheInfo> alive = new ArrayList<CacheInfo>();
		for (CacheInfo info : all) {
			if (CacheInfo.isFresh(info.updateTime, info.expires, now)) {
				alive.add(info);
			} else {
				expired.add(info);
			}
		}
		Collections.sort(expired, new ListSortor.CacheExpiredSortor());
		// most recently used first, so the end of the list goes first
		Collections.sort(alive, new ListSortor.CacheAccessSortor());
		Collections.reverse(alive);
		List<CacheInfo> order = new ArrayList<CacheInfo>(expired);
		order.addAll(alive);
		for (CacheInfo info : order) {
			if (total <= MAX_CACHE_SIZE) {
				break;
			}
			removeEntry(info.key, new File(info.path));
			total -= info.size;
		}
	}

	/**
	 * The index of the disk cache: one row per kept body.
	 */
	private static class CacheDbHelper extends SQLiteOpenHelper {

		CacheDbHelper(Context context) {
			super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + CACHE_TABLE + " ("
					+ COLUMN_KEY + " TEXT PRIMARY KEY, "
					+ COLUMN_AUTH_LEVEL + " INTEGER DEFAULT 0, "
					+ COLUMN_PATH + " TEXT, "
					+ COLUMN_SIZE + " INTEGER DEFAULT 0, "
					+ COLUMN_UPDATE_TIME + " INTEGER DEFAULT 0, "
					+ COLUMN_EXPIRES + " INTEGER DEFAULT 0, "
					+ COLUMN_ACCESS_TIME + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + CACHE_TABLE);
			onCreate(db);
		}
	}
}
