/*
 * Keeps the user's locks and each lock's mKeys, share records, fingerprints, keypad codes and log,
 * plus cameras, in a per-user SQLite store. Init creates the single instance, and SetupDatabase
 * must run before any read or write does anything. Every local write goes through changed, which
 * sets GlobalParameter.Need_UploadLocks. A main-thread runnable checks that flag once a minute and
 * uploads the whole store. A download replaces each returned lock's data inside one transaction
 * and then broadcasts ACTION_DOWNLOAD_FINISH.
 */
package com.lorlevan.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlevan.api.DownloadOwnDevicesRequestV2;
import com.lorlevan.api.DownloadOwnDevicesResponseV2;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UploadOwnDevicesRequestV2;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MonitorBase;
import com.lorlevan.utils.PassWord;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SLog;
import com.norrira.stcontrol.M2MLock;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The user's own locks and what hangs off each lock (mKeys, share records, fingerprints, keypad
 * code, log, plus the cameras that travel with them), one SQLite database per user. Every lock row
 * is keyed by the lock MAC; an mKey by lock and key id (1 = admin, 2..21 shared). While no
 * database is set up, reads give empty results and writes are dropped.
 */
public class CBL {

	private final static String TAG = "CBL";

	/**
	 * Action of the broadcast sent after every download attempt. It is limited to this app's
	 * package.
	 */
	public final static String ACTION_DOWNLOAD_FINISH = "download_devices_finish";

	/** Period of the automatic upload while GlobalParameter.Need_UploadLocks is set. */
	private final static long AUTO_UPLOAD_PERIOD = 60 * 1000L;

	private static CBL sInstance = null;

	private Context mContext;
	/**
	 * These three fields are set together in SetupDatabase and cleared together in CloseDatabase.
	 * A null mDb is the "no database" state that every method checks.
	 */
	private String mDBName = null;
	private SQLiteOpenHelper mHelper = null;
	private SQLiteDatabase mDb = null;
	/**
	 * Bound to the main looper, so the auto-upload runnable always runs on the main thread,
	 * whichever thread built the instance.
	 */
	private Handler mHandler;
	private boolean mAutoUpload = false;

	private CBL(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public static void Init(Context context) {
		// Each call replaces the instance, and the new one starts with no database open.
		sInstance = new CBL(context);
	}

	/**
	 * Null until Init has run.
	 */
	public static CBL GetInstance() {
		return sInstance;
	}

	public static String getUserDBName(String hexUserId) {
		if (hexUserId == null || hexUserId.isEmpty()) {
			return null;
		}
		// Locale.US keeps the lowercasing independent of the device language. For example, "AB12"
		// gives "cbl_ab12.db"; null or empty gives null, which SetupDatabase then refuses.
		return "cbl_" + hexUserId.toLowerCase(Locale.US) + ".db";
	}

	/**
	 * Opens the user's database, closing another user's one first. The token is not kept: the
	 * server sync goes through the request classes with GlobalParameter.UserId.
	 */
	public void SetupDatabase(String dbName, String token) {
		if (dbName == null) {
			Log.e(TAG, "SetupDatabase without a database name");
			return;
		}
		// If the same user's database is already open, nothing is reopened, so repeated calls cost
		// nothing.
		if (mDb != null && dbName.equals(mDBName)) {
			return;
		}
		CloseDatabase();
		mHelper = new StoreHelper(mContext, dbName);
		// The first open of a new file runs StoreHelper.onCreate, which creates all the tables.
		mDb = mHelper.getWritableDatabase();
		mDBName = dbName;
	}

	public void CloseDatabase() {
		// With nothing open, this only clears the fields.
		if (mHelper != null) {
			mHelper.close();
		}
		mHelper = null;
		mDb = null;
		mDBName = null;
	}

	//***********************************************
	// Locks
	//***********************************************
	/**
	 * authStart and authEnd are unix seconds (authEnd 0 = no end); keyComment is the lock key's own
	 * comment ("admin" for the owner). A lock already stored is replaced.
	 */
	public void AddNewLock(String lockId, int lockType, int mkeyId, String comment, byte[] ltk,
			long authStart, long authEnd, String keyComment, int online) {
		if (mDb == null) return;
		ContentValues lock = new ContentValues();
		// lock_id is the primary key, so the replace swaps out the old row. Other mKeys of the
		// same lock are left untouched.
		lock.put("lock_id", lockId);
		lock.put("lock_type", lockType);
		lock.put("user_mkey", mkeyId);
		lock.put("comment", comment);
		mDb.insertWithOnConflict("locks", null, lock, SQLiteDatabase.CONFLICT_REPLACE);
		// The LTK is stored as lowercase hex; for example, bytes {0x0A, 0xFF} become "0aff". The
		// two inserts are not wrapped in a transaction.
		putMKey(lockId, mkeyId, bytesToHex(ltk), keyComment, authStart, authEnd, online);
		changed();
	}

	public boolean LockExists(String lockId) {
		return count("SELECT COUNT(*) FROM locks WHERE lock_id=?", lockId) > 0;
	}

	public SLock getLock(String lockId) {
		List<SLock> list = queryLocks("SELECT lock_id, lock_type, user_mkey, comment FROM locks WHERE lock_id=?", lockId);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<SLock> GetLockList() {
		// rowid follows insertion order. A replace deletes the old row and inserts a new one, so a
		// re-added lock moves to the end of this list.
		return queryLocks("SELECT lock_id, lock_type, user_mkey, comment FROM locks ORDER BY rowid");
	}

	/**
	 * With withData the lock's mKeys, share records, fingerprints, keypad code and log go too.
	 */
	public void DeleteLock(String lockId, boolean withData) {
		if (mDb == null) return;
		// The transaction makes the lock row and its data disappear together or not at all.
		// Cameras are never touched here.
		mDb.beginTransaction();
		try {
			mDb.delete("locks", "lock_id=?", new String[]{lockId});
			if (withData) {
				deleteLockData(lockId);
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		changed();
	}

	public void UpdateLockName(String lockId, String name) {
		ContentValues values = new ContentValues();
		values.put("comment", name);
		// update marks the store as changed even if no lock row matches.
		update("locks", values, "lock_id=?", lockId);
	}

	public String GetLockComment(String lockId) {
		return string("SELECT comment FROM locks WHERE lock_id=?", lockId);
	}

	/**
	 * NorriRaBLEDevice.TYPE_UNKNOWN (-1) for a lock not stored.
	 */
	public int GetLockType(String lockId) {
		// The long from number is cast to int, and the default -1 comes back when no row exists.
		return (int) number(-1, "SELECT lock_type FROM locks WHERE lock_id=?", lockId);
	}

	/**
	 * The LTK of mKey pin on the lock, null if that mKey is not stored.
	 */
	public byte[] GetLTKByPIN(int pin, String lockId) {
		// This gives null for a missing row, and also when the stored text has odd length or
		// contains a non-hex character.
		return hexToBytes(string("SELECT mkey FROM mkeys WHERE lock_id=? AND key_id=?", lockId, String.valueOf(pin)));
	}

	public void UpdateAdminMKeyLTK(String lockId, byte[] ltk) {
		ContentValues values = new ContentValues();
		values.put("mkey", bytesToHex(ltk));
		// Key id 1 is the admin mKey, as the admin comment in storeDownload also shows.
		update("mkeys", values, "lock_id=? AND key_id=1", lockId);
	}

	//***********************************************
	// mKeys and share records
	//***********************************************
	/**
	 * Unix seconds; 0 = no end (also for an mKey not stored), -1 = revoked.
	 */
	public long GetMKeyExpireTime(int pin, String lockId) {
		// A NULL auth_end column also gives 0, because number falls back to its default.
		return number(0, "SELECT auth_end FROM mkeys WHERE lock_id=? AND key_id=?", lockId, String.valueOf(pin));
	}

	/**
	 * 1 = the key may only be used online, 0 = offline use allowed.
	 */
	public int GetMKeyOnline(int pin, String lockId) {
		return (int) number(0, "SELECT online FROM mkeys WHERE lock_id=? AND key_id=?", lockId, String.valueOf(pin));
	}

	/**
	 * An mKey is used once its share record has been handed to someone.
	 */
	public boolean GetMKeyUsed(int keyId, String lockId) {
		// With no share record for the key, the default 0 makes this false.
		return number(0, "SELECT assigned FROM sharerecords WHERE lock_id=? AND key_id=?", lockId, String.valueOf(keyId)) == 1;
	}

	public boolean MKeyExists(int keyId, String lockId) {
		return count("SELECT COUNT(*) FROM mkeys WHERE lock_id=? AND key_id=?", lockId, String.valueOf(keyId)) > 0;
	}

	/**
	 * A regular mKey is one the lock handed out for sharing (key string as hex).
	 */
	public void AddRegularMKey(SKey key, String lockId, long authEnd) {
		if (mDb == null) return;
		// A regular key has no start time and the offline flag 0. Its key string is stored as
		// given, without hex conversion.
		putMKey(lockId, key.mKeyId, key.mKey, key.mComment, 0L, authEnd, 0);
		changed();
	}

	/**
	 * The lock's mKeys other than the user's own key of the lock.
	 */
	public List<SKey> GetRegularMKeyList(String lockId) {
		List<SKey> list = new ArrayList<SKey>();
		// REGULAR has one placeholder of its own, so lockId is bound twice: once for the outer
		// lock_id and once inside the subquery. For example, if the lock's user_mkey is 1 and keys
		// 1, 2 and 3 exist, this returns 2 and 3. If the lock row is missing, the subquery is
		// empty and every key of that lock is returned.
		Cursor c = query("SELECT key_id, mkey, comment FROM mkeys WHERE lock_id=? AND " + REGULAR + " ORDER BY key_id", lockId, lockId);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new SKey(c.getInt(0), c.getString(1), c.getString(2)));
			}
			c.close();
		}
		return list;
	}

	/**
	 * Drops the regular mKeys; the user's own key of the lock stays.
	 */
	public void mKeyReset(String lockId) {
		if (mDb == null) return;
		// The same double binding of lockId as in GetRegularMKeyList.
		mDb.delete("mkeys", "lock_id=? AND " + REGULAR, new String[]{lockId, lockId});
		changed();
	}

	public void addMKeyShareRecord(String lockId, MKeyShareRecord r) {
		if (mDb == null) return;
		// The primary key is (lock_id, key_id), so a record with the same key id replaces the
		// stored one.
		putShareRecord(lockId, r);
		changed();
	}

	public List<MKeyShareRecord> getMKeyShareRecordList(String lockId) {
		List<MKeyShareRecord> list = new ArrayList<MKeyShareRecord>();
		Cursor c = query("SELECT key_id, ltk, comment, authend, assigned, online, receiver_id, share_time FROM sharerecords WHERE lock_id=? ORDER BY key_id", lockId);
		if (c != null) {
			while (c.moveToNext()) {
				// Booleans are stored as 1 or 0, and any other value reads back as false.
				list.add(new MKeyShareRecord(c.getInt(0), c.getString(1), c.getString(2), c.getLong(3),
						c.getInt(4) == 1, c.getInt(5) == 1, c.getString(6), c.getLong(7)));
			}
			c.close();
		}
		return list;
	}

	public void resetMKeyShareRecord(String lockId) {
		if (mDb == null) return;
		mDb.delete("sharerecords", "lock_id=?", new String[]{lockId});
		changed();
	}

	/**
	 * After the receiver's key was revoked the record is free again, as the lock first gave it:
	 * same key, unassigned, no receiver, no dates.
	 */
	public void recoveryShareRecordMKey(String lockId, int keyId) {
		ContentValues values = new ContentValues();
		values.put("comment", "unused");
		values.put("authend", 0L);
		values.put("assigned", 0);
		values.put("online", 0);
		values.put("receiver_id", "");
		values.put("share_time", 0L);
		// The ltk column is not in the values, so the record keeps the key the lock gave it.
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordAssignState(String lockId, int keyId, boolean assigned) {
		ContentValues values = new ContentValues();
		values.put("assigned", assigned ? 1 : 0);
		// Each of these setters issues its own UPDATE, and each one marks the store as changed. A
		// record that does not exist is not created.
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordAuthend(String lockId, int keyId, long authEnd) {
		ContentValues values = new ContentValues();
		values.put("authend", authEnd);
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordComment(String lockId, int keyId, String comment) {
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordOnline(String lockId, int keyId, boolean online) {
		ContentValues values = new ContentValues();
		values.put("online", online ? 1 : 0);
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordReceiverID(String lockId, int keyId, String receiverId) {
		ContentValues values = new ContentValues();
		values.put("receiver_id", receiverId);
		updateShareRecord(lockId, keyId, values);
	}

	public void updateShareRecordShareTime(String lockId, int keyId, long shareTime) {
		ContentValues values = new ContentValues();
		values.put("share_time", shareTime);
		updateShareRecord(lockId, keyId, values);
	}

	//***********************************************
	// Comments shown in the lock log (null when unknown)
	//***********************************************
	public String getShareRecordComment(int keyId, String lockId) {
		return string("SELECT comment FROM sharerecords WHERE lock_id=? AND key_id=?", lockId, String.valueOf(keyId));
	}

	public String GetIKeyComment(int keyId, String lockId) {
		// This reads the mkeys table exactly as GetMKeyComment does.
		return GetMKeyComment(keyId, lockId);
	}

	public String GetMKeyComment(int keyId, String lockId) {
		return string("SELECT comment FROM mkeys WHERE lock_id=? AND key_id=?", lockId, String.valueOf(keyId));
	}

	public String getFingerComment(int fpId, String lockId) {
		return string("SELECT comment FROM fingerprints WHERE lock_id=? AND fp_id=?", lockId, String.valueOf(fpId));
	}

	//***********************************************
	// Log, fingerprints, keypad code
	//***********************************************
	public void AddLog(SLog log, String lockId) {
		if (mDb == null) return;
		// A log entry with the same log_id for the lock replaces the stored one.
		putLog(lockId, log);
		changed();
	}

	public List<SLog> GetLogList(String lockId) {
		List<SLog> list = new ArrayList<SLog>();
		Cursor c = query("SELECT log_id, time_stamp, key_id, key_desc, cmd_type, key_uuid FROM logs WHERE lock_id=? ORDER BY log_id", lockId);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new SLog(c.getInt(0), c.getLong(1), c.getInt(2), c.getString(3), c.getInt(4), c.getString(5)));
			}
			c.close();
		}
		return list;
	}

	/**
	 * 0 when no log of the lock is stored.
	 */
	public int GetLatestLogID(String lockId) {
		// MAX over no rows still returns one row holding NULL, and number turns that NULL into the
		// default 0.
		return (int) number(0, "SELECT MAX(log_id) FROM logs WHERE lock_id=?", lockId);
	}

	/**
	 * Fingerprints as SKey: id, empty key, comment.
	 */
	public List<SKey> getFingerprintList(String lockId) {
		List<SKey> list = new ArrayList<SKey>();
		Cursor c = query("SELECT fp_id, comment FROM fingerprints WHERE lock_id=? ORDER BY fp_id", lockId);
		if (c != null) {
			while (c.moveToNext()) {
				// Fingerprints have no key material, so the key field of each SKey is an empty
				// string.
				list.add(new SKey(c.getInt(0), "", c.getString(1)));
			}
			c.close();
		}
		return list;
	}

	public void addFingerprint(int id, String comment, String lockId) {
		if (mDb == null) return;
		putFingerprint(lockId, id, comment);
		changed();
	}

	public void deleteFingerprint(int id, String lockId) {
		if (mDb == null) return;
		mDb.delete("fingerprints", "lock_id=? AND fp_id=?", new String[]{lockId, String.valueOf(id)});
		changed();
	}

	public void resetFingerprint(String lockId) {
		if (mDb == null) return;
		mDb.delete("fingerprints", "lock_id=?", new String[]{lockId});
		changed();
	}

	public void updateFingerprintComment(int id, String comment, String lockId) {
		ContentValues values = new ContentValues();
		values.put("comment", comment);
		update("fingerprints", values, "lock_id=? AND fp_id=?", lockId, String.valueOf(id));
	}

	public void addPassword(String lockId, int id, String passwd, String comment) {
		if (mDb == null) return;
		// The keypad code is keyed by (lock_id, pw_id), so the same id overwrites the earlier
		// code.
		putPassword(lockId, id, passwd, comment);
		changed();
	}

	//***********************************************
	// Server sync
	//***********************************************
	/**
	 * Builds the upload from the store now (so a CloseDatabase right after does not matter) and
	 * sends it; a successful upload clears GlobalParameter.Need_UploadLocks.
	 */
	public void uploadDevicesToServer() {
		if (mDb == null) {
			Log.e(TAG, "uploadDevicesToServer: no database");
			return;
		}
		// Every map is keyed by the lock MAC, and each holds one lock's data as read at this
		// moment.
		List<M2MLock> locks = new ArrayList<M2MLock>();
		HashMap<String, String> authends = new HashMap<String, String>();
		HashMap<String, Integer> onlines = new HashMap<String, Integer>();
		HashMap<String, List<SKey>> fingerprints = new HashMap<String, List<SKey>>();
		HashMap<String, List<PassWord>> passwords = new HashMap<String, List<PassWord>>();
		HashMap<String, List<MKeyShareRecord>> records = new HashMap<String, List<MKeyShareRecord>>();
		HashMap<String, List<SLog>> logs = new HashMap<String, List<SLog>>();
		for (SLock slock : GetLockList()) {
			String id = slock.mLockID;
			locks.add(new M2MLock(id, slock.mComment, 6, slock.mUsermKey, GetLTKByPIN(slock.mUsermKey, id)));
			// The expiry goes into the request as a decimal string, for example "0" when the key
			// has no end.
			authends.put(id, String.valueOf(GetMKeyExpireTime(slock.mUsermKey, id)));
			onlines.put(id, GetMKeyOnline(slock.mUsermKey, id));
			fingerprints.put(id, getFingerprintList(id));
			passwords.put(id, getPasswordList(id));
			records.put(id, getMKeyShareRecordList(id));
			logs.put(id, GetLogList(id));
		}
		UploadOwnDevicesRequestV2 request = new UploadOwnDevicesRequestV2(GlobalParameter.UserId, locks,
				authends, onlines, fingerprints, passwords, records, logs, getMonitorList());
		// The callback only changes the flag. A failed upload leaves Need_UploadLocks set, so the
		// next automatic tick tries again.
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				if (resp != null && resp.getIsSuccess()) {
					GlobalParameter.Need_UploadLocks = false;
				} else {
					Log.e(TAG, "upload devices failed");
				}
			}
		});
	}

	/**
	 * Each lock the server returns replaces the stored lock with all its data; locks only held
	 * here stay. Then download_devices_finish is broadcast, whatever the outcome.
	 */
	public void downloadDevicesFromServer() {
		// The name is captured now. A reply that arrives after the database was closed or switched
		// to another user is then dropped instead of being written into the wrong store.
		final String dbName = mDBName;
		DownloadOwnDevicesRequestV2 request = new DownloadOwnDevicesRequestV2(GlobalParameter.UserId);
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				if (resp != null && resp.getIsSuccess() && mDb != null && mDBName.equals(dbName)) {
					storeDownload((DownloadOwnDevicesResponseV2) resp);
				} else {
					Log.e(TAG, "download devices failed");
				}
				// The broadcast goes out on success and on failure alike, so listeners can always
				// stop waiting.
				Intent intent = new Intent(ACTION_DOWNLOAD_FINISH);
				intent.setPackage(mContext.getPackageName());
				mContext.sendBroadcast(intent);
			}
		});
	}

	private Runnable mAutoUploadRunnable = new Runnable() {
		@Override
		public void run() {
			if (GlobalParameter.Need_UploadLocks && mDb != null) {
				uploadDevicesToServer();
			}
			// The runnable reschedules itself on every run, whether or not it uploaded, so it
			// keeps ticking until autoUploadLockStop.
			mHandler.postDelayed(this, AUTO_UPLOAD_PERIOD);
		}
	};

	public void autoUploadLockStart() {
		// Removing any pending run first keeps repeated start calls from stacking several loops.
		// The first check happens one period later, not right away.
		mHandler.removeCallbacks(mAutoUploadRunnable);
		mHandler.postDelayed(mAutoUploadRunnable, AUTO_UPLOAD_PERIOD);
	}

	public void autoUploadLockStop() {
		mHandler.removeCallbacks(mAutoUploadRunnable);
	}

	private void storeDownload(DownloadOwnDevicesResponseV2 resp) {
		// The whole reply is applied in one transaction, so an exception leaves the store as it
		// was. Nothing here calls changed, so a download does not by itself trigger an upload.
		mDb.beginTransaction();
		try {
			List<M2MLock> locks = resp.getLocksList();
			if (locks != null) {
				for (M2MLock lock : locks) {
					String id = lock.getAddress();
					// The type is read before the lock's data is removed, so a known lock keeps
					// its stored type. A lock not stored yet gets type 6.
					int type = GetLockType(id);
					// All per-lock tables are cleared before reinserting, so entries removed on
					// the server disappear here as well.
					deleteLockData(id);
					ContentValues values = new ContentValues();
					values.put("lock_id", id);
					values.put("lock_type", type == -1 ? 6 : type);
					values.put("user_mkey", lock.getPIN());
					values.put("comment", lock.getFriendlyName());
					mDb.insertWithOnConflict("locks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					// The user's own key is stored with the comment "admin" when its PIN is 1, and
					// with "" otherwise. Its expiry and online flag come from the reply's maps for
					// this lock.
					putMKey(id, lock.getPIN(), lock.getLtkHexString(), lock.getPIN() == 1 ? "admin" : "",
							0L, resp.getLockAuthEnd(id), resp.getLockOnline(id));
					List<SKey> fingers = resp.getFingerPrintList(id);
					if (fingers != null) {
						for (SKey finger : fingers) {
							putFingerprint(id, finger.mKeyId, finger.mComment);
						}
					}
					List<PassWord> passwords = resp.getPasswdList(id);
					if (passwords != null) {
						for (PassWord passwd : passwords) {
							putPassword(id, passwd.mPasswdId, passwd.mPasswd, passwd.mComment);
						}
					}
					List<MKeyShareRecord> records = resp.getMKeyShareRecordList(id);
					if (records != null) {
						for (MKeyShareRecord record : records) {
							putShareRecord(id, record);
							// the shared keys come back as the lock handed them out
							if (record.mKeyId != lock.getPIN()) {
								// Shared keys are rebuilt from their share records as unused, with
								// no dates and offline use allowed. The user's own key is skipped,
								// so the row written above keeps its LTK and expiry.
								putMKey(id, record.mKeyId, record.mKeyLTK, "unused", 0L, 0L, 0);
							}
						}
					}
					List<SLog> logs = resp.getSLogList(id);
					if (logs != null) {
						for (SLog log : logs) {
							putLog(id, log);
						}
					}
				}
			}
			List<MonitorBase> monitors = resp.getMonitorsList();
			if (monitors != null) {
				// Cameras are replaced wholesale only when the reply carries a list. A null list
				// keeps the stored cameras, while an empty list clears them.
				mDb.delete("cameras", null, null);
				for (MonitorBase monitor : monitors) {
					ContentValues values = new ContentValues();
					values.put("cid", monitor.mDeviceId);
					values.put("pwd", monitor.mPasswd);
					values.put("comment", monitor.mComment);
					mDb.insertWithOnConflict("cameras", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	private List<PassWord> getPasswordList(String lockId) {
		List<PassWord> list = new ArrayList<PassWord>();
		Cursor c = query("SELECT pw_id, passwd, comment FROM passwords WHERE lock_id=? ORDER BY pw_id", lockId);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new PassWord(c.getInt(0), c.getString(1), c.getString(2)));
			}
			c.close();
		}
		return list;
	}

	public List<MonitorBase> getMonitorList() {
		List<MonitorBase> list = new ArrayList<MonitorBase>();
		// Cameras are not tied to a lock; the result is every stored camera in insertion order.
		Cursor c = query("SELECT cid, pwd, comment FROM cameras ORDER BY rowid");
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new MonitorBase(c.getString(0), c.getString(1), c.getString(2)));
			}
			c.close();
		}
		return list;
	}

	//***********************************************
	// Static helpers
	//***********************************************
	/**
	 * "yyyy-MM-dd HH:mm:ss" in local time, so the first 10 characters are the date.
	 */
	public static String GetFormatDateStringBySecond(long sec) {
		// Seconds are turned into milliseconds for Date, and the time is formatted in the device's
		// time zone. Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(sec * 1000L));
	}

	/**
	 * Hex of the UTF-8 bytes; "" for null.
	 */
	public static String Utf8Str2HexStr(String str) {
		if (str == null) {
			return "";
		}
		try {
			// For example, "A" gives "41" and "é" gives "c3a9", because each UTF-8 byte becomes
			// two lowercase hex digits.
			return bytesToHex(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Reverse of Utf8Str2HexStr; "" for null or text that is not hex.
	 */
	public static String HexStr2Utf8Str(String hex) {
		byte[] bytes = hexToBytes(hex);
		if (bytes == null) {
			return "";
		}
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps a negative byte at two digits; for example, (byte) -1 gives
			// "ff" rather than "ffffffff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		// Odd-length text cannot split into byte pairs, so it gives null instead of a partial
		// result.
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit accepts upper and lower case and returns -1 for anything else. For
			// example, "0aFF" gives {0x0a, 0xff}, while "0g" gives null.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	//***********************************************
	// Store
	//***********************************************
	/** Condition (two lock_id parameters) for mKeys other than the user's own key of the lock. */
	private final static String REGULAR = "key_id NOT IN (SELECT user_mkey FROM locks WHERE lock_id=?)";

	/** A local change: the server copy is out of date until the next upload. */
	private void changed() {
		GlobalParameter.Need_UploadLocks = true;
	}

	private void deleteLockData(String lockId) {
		String[] args = new String[]{lockId};
		// The lock row itself and the cameras stay. Callers must already have checked that mDb is
		// set.
		mDb.delete("mkeys", "lock_id=?", args);
		mDb.delete("sharerecords", "lock_id=?", args);
		mDb.delete("fingerprints", "lock_id=?", args);
		mDb.delete("passwords", "lock_id=?", args);
		mDb.delete("logs", "lock_id=?", args);
	}

	/**
	 * Like the other put helpers, this does not check mDb and does not call changed. Its callers
	 * do both.
	 */
	private void putMKey(String lockId, int keyId, String mkey, String comment, long authStart, long authEnd, int online) {
		ContentValues values = new ContentValues();
		values.put("lock_id", lockId);
		values.put("key_id", keyId);
		values.put("mkey", mkey);
		values.put("comment", comment);
		values.put("auth_start", authStart);
		values.put("auth_end", authEnd);
		values.put("online", online);
		mDb.insertWithOnConflict("mkeys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void putShareRecord(String lockId, MKeyShareRecord r) {
		ContentValues values = new ContentValues();
		values.put("lock_id", lockId);
		values.put("key_id", r.mKeyId);
		values.put("ltk", r.mKeyLTK);
		values.put("comment", r.mKeyComment);
		values.put("authend", r.mKeyAuthend);
		values.put("assigned", r.mKeyAssigned ? 1 : 0);
		values.put("online", r.mKeyOnlineUse ? 1 : 0);
		values.put("receiver_id", r.mKeyReceiverId);
		values.put("share_time", r.mKeyShareTime);
		mDb.insertWithOnConflict("sharerecords", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void putFingerprint(String lockId, int id, String comment) {
		ContentValues values = new ContentValues();
		values.put("lock_id", lockId);
		values.put("fp_id", id);
		values.put("comment", comment);
		mDb.insertWithOnConflict("fingerprints", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void putPassword(String lockId, int id, String passwd, String comment) {
		ContentValues values = new ContentValues();
		values.put("lock_id", lockId);
		values.put("pw_id", id);
		values.put("passwd", passwd);
		values.put("comment", comment);
		mDb.insertWithOnConflict("passwords", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void putLog(String lockId, SLog log) {
		ContentValues values = new ContentValues();
		values.put("lock_id", lockId);
		values.put("log_id", log.mLogId);
		values.put("time_stamp", log.mTimeStp);
		values.put("key_id", log.mkeyId);
		values.put("key_desc", log.mkeyDesc);
		values.put("cmd_type", log.mCmdType);
		values.put("key_uuid", log.mKeyUUID);
		mDb.insertWithOnConflict("logs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private void updateShareRecord(String lockId, int keyId, ContentValues values) {
		update("sharerecords", values, "lock_id=? AND key_id=?", lockId, String.valueOf(keyId));
	}

	private void update(String table, ContentValues values, String where, String... args) {
		if (mDb == null) return;
		// The store is marked as changed even when the where clause matches no row.
		mDb.update(table, values, where, args);
		changed();
	}

	private Cursor query(String sql, String... args) {
		// A null cursor stands for "no database", and every reader turns it into an empty list, a
		// default or null.
		return mDb == null ? null : mDb.rawQuery(sql, args);
	}

	private List<SLock> queryLocks(String sql, String... args) {
		List<SLock> list = new ArrayList<SLock>();
		Cursor c = query(sql, args);
		if (c != null) {
			while (c.moveToNext()) {
				list.add(new SLock(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3)));
			}
			c.close();
		}
		return list;
	}

	private long count(String sql, String... args) {
		// COUNT always returns exactly one row, so the default 0 is used only when there is no
		// database.
		return number(0, sql, args);
	}

	/** The first column of the first row, or def when there is none (or it is NULL). */
	private long number(long def, String sql, String... args) {
		long ret = def;
		Cursor c = query(sql, args);
		if (c != null) {
			if (c.moveToFirst() && !c.isNull(0)) {
				ret = c.getLong(0);
			}
			c.close();
		}
		return ret;
	}

	private String string(String sql, String... args) {
		String ret = null;
		Cursor c = query(sql, args);
		if (c != null) {
			if (c.moveToFirst()) {
				// This gives null for no row, and also when the column holds NULL.
				ret = c.getString(0);
			}
			c.close();
		}
		return ret;
	}

	private static class StoreHelper extends SQLiteOpenHelper {
		/**
		 * Version 1 is the only schema version, and onUpgrade does nothing.
		 */
		private final static int DATABASE_VERSION = 1;

		StoreHelper(Context context, String name) {
			super(context, name, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The primary keys below define what insertWithOnConflict with REPLACE overwrites.
			// Every per-lock table uses (lock_id, id), and cameras use cid.
			db.execSQL("CREATE TABLE locks(lock_id TEXT PRIMARY KEY, lock_type INTEGER, user_mkey INTEGER, comment TEXT)");
			db.execSQL("CREATE TABLE mkeys(lock_id TEXT, key_id INTEGER, mkey TEXT, comment TEXT, auth_start INTEGER, auth_end INTEGER, online INTEGER, PRIMARY KEY(lock_id, key_id))");
			db.execSQL("CREATE TABLE sharerecords(lock_id TEXT, key_id INTEGER, ltk TEXT, comment TEXT, authend INTEGER, assigned INTEGER, online INTEGER, receiver_id TEXT, share_time INTEGER, PRIMARY KEY(lock_id, key_id))");
			db.execSQL("CREATE TABLE fingerprints(lock_id TEXT, fp_id INTEGER, comment TEXT, PRIMARY KEY(lock_id, fp_id))");
			db.execSQL("CREATE TABLE passwords(lock_id TEXT, pw_id INTEGER, passwd TEXT, comment TEXT, PRIMARY KEY(lock_id, pw_id))");
			db.execSQL("CREATE TABLE logs(lock_id TEXT, log_id INTEGER, time_stamp INTEGER, key_id INTEGER, key_desc TEXT, cmd_type INTEGER, key_uuid TEXT, PRIMARY KEY(lock_id, log_id))");
			db.execSQL("CREATE TABLE cameras(cid TEXT PRIMARY KEY, pwd TEXT, comment TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
