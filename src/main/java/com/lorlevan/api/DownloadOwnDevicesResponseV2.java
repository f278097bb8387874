/*
 * Parses the server's reply listing the user's own cameras and locks. It turns the reply into
 * MonitorBase and M2MLock objects, plus per-lock tables of auth end, online state, fingerprints,
 * passwords, shared keys and logs, each keyed by the lock's "lock_id". fromJSONObject fills every
 * field in one pass, and only after ResponseBase has accepted the envelope and reported success;
 * the getters only read what that pass stored. The "cameras" and "locks" entries arrive as JSON
 * text inside the data object and are parsed a second time. While reading each lock it also
 * records that lock's fast flag in the LSTO singleton, a side effect outside this object.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsator.logger.Logger;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MonitorBase;
import com.lorlevan.utils.PassWord;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SLog;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadOwnDevicesResponseV2 extends ResponseBase {
    private final static String TAG = "DownloadOwnDevicesResponseV2";
    /**
     * Stays null until a successful reply carries a non-empty "locks" string; the per-lock tables
     * below are created together with it.
     */
    private List<M2MLock> mLocksList = null;
    /**
     * Null unless the reply carries a non-empty "cameras" string.
     */
    private List<MonitorBase> mMonitorsList = null;
    /**
     * Holds the auth end value per lock address, parsed from the lock's "authend" text; it is 0
     * when that key is absent.
     */
    private HashMap<String, Long> mLocksAuthEndHashMap = null;
    private HashMap<String, Integer> mLocksOnlineHashMap = null;
    /**
     * Each per-lock list table gets an entry only when the lock's JSON holds the matching array. A
     * missing array therefore gives null from the getter, while a present but empty one gives an
     * empty list.
     */
    private HashMap<String, List<SKey>> mFingerPrintHashMap = null;
    private HashMap<String, List<PassWord>> mPasswdHashMap = null;
    private HashMap<String, List<MKeyShareRecord>> mMKeyShareRecordHashMap = null;
    private HashMap<String, List<SLog>> mSLogHashMap = null;

    public List<MonitorBase> getMonitorsList() {
        return mMonitorsList;
    }

    public List<M2MLock> getLocksList() {
        return mLocksList;
    }

    /**
     * Falls back to 0 for an address not seen in the reply, the same value stored for a lock whose
     * "authend" was absent.
     */
    public long getLockAuthEnd(String lock_addr) {
        return mLocksAuthEndHashMap.containsKey(lock_addr) ? mLocksAuthEndHashMap.get(lock_addr) : 0;
    }

    /**
     * Returns 0 for an unknown address, matching the default stored when "online" is missing.
     */
    public int getLockOnline(String lock_addr) {
        return mLocksOnlineHashMap.containsKey(lock_addr) ? mLocksOnlineHashMap.get(lock_addr) : 0;
    }

    /**
     * Returns null when the lock had no "fingerprints" array, and an empty list when it had one
     * with no usable entries.
     */
    public List<SKey> getFingerPrintList(String lock_addr) {
        List<SKey> mFingerPrintList = null;
        if (mFingerPrintHashMap.containsKey(lock_addr))
            mFingerPrintList = mFingerPrintHashMap.get(lock_addr);
        return mFingerPrintList;
    }

    public List<PassWord> getPasswdList(String lock_addr) {
        List<PassWord> mPasswdList = null;
        if (mPasswdHashMap.containsKey(lock_addr))
            mPasswdList = mPasswdHashMap.get(lock_addr);
        return mPasswdList;
    }

    public List<MKeyShareRecord> getMKeyShareRecordList(String lock_addr) {
        List<MKeyShareRecord> mMKeyShareRecordList = null;
        if (mMKeyShareRecordHashMap.containsKey(lock_addr))
            mMKeyShareRecordList = mMKeyShareRecordHashMap.get(lock_addr);
        return mMKeyShareRecordList;
    }

    public List<SLog> getSLogList(String lock_addr) {
        List<SLog> mSLogList = null;
        if (mSLogHashMap.containsKey(lock_addr))
            mSLogList = mSLogHashMap.get(lock_addr);
        return mSLogList;
    }

    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;

        // The base class parses the envelope first, and only its failure makes this return false.
        // A reply that parses but reports failure returns true with every field left null.
        if (super.fromJSONObject(jsonobj)) {
            if (getIsSuccess()) {
                // The data element must be a JSON object here; its "locks" and "cameras" members
                // are read as strings holding JSON text.
                JsonElement json_element = super.getDataObj();
                JsonObject json_object = json_element.getAsJsonObject();
                String json_locks_string = GetJsonKey.getJsonKeyAsString(json_object, "locks");
                String json_cameras_string = GetJsonKey.getJsonKeyAsString(json_object, "cameras");
                int i;

                // An absent or empty "cameras" string leaves mMonitorsList null rather than empty.
                if (json_cameras_string != null && !json_cameras_string.isEmpty()) {
                    mMonitorsList = new ArrayList<MonitorBase>();
                    JsonParser syParser = new JsonParser();
                    JsonElement json_cameras_element = syParser.parse(json_cameras_string);
                    if (!json_cameras_element.isJsonNull()) {
                        JsonArray cameras_list = json_cameras_element.getAsJsonArray();
                        for (i = 0; i < cameras_list.size(); i++) {
                            JsonObject camera_json = cameras_list.get(i).getAsJsonObject();
                            String camera_id = GetJsonKey.getJsonKeyAsString(camera_json, "cid");
                            String camera_pwd = GetJsonKey.getJsonKeyAsString(camera_json, "pwd");
                            String camera_comment_hex = GetJsonKey.getJsonKeyAsString(camera_json, "comment");
                            String camera_comment = null;
                            // Comments come hex encoded and are decoded to UTF-8 text by CBL
                            // before use.
                            if (camera_comment_hex != null && !camera_comment_hex.isEmpty())
                                camera_comment = CBL.HexStr2Utf8Str(camera_comment_hex);

                            // A camera lacking an id, a password or a decoded comment ends the
                            // camera loop; cameras before it stay in the list and the rest are
                            // dropped. For three cameras where the second has no "pwd", only the
                            // first is kept.
                            if (camera_id == null || camera_id.isEmpty() ||
                                    camera_pwd == null || camera_pwd.isEmpty() ||
                                    camera_comment == null || camera_comment.isEmpty()) {
                                Logger.t(TAG).e("download devices, resolve on cameras some information wrong!");
                                break;
                            }
                            MonitorBase monitor = new MonitorBase(camera_id, camera_pwd, camera_comment);
                            mMonitorsList.add(monitor);
                        }
                    }
                }

                // All lock tables are built fresh here, so a second call replaces the results of
                // the first.
                if (json_locks_string != null && !json_locks_string.isEmpty()) {
                    mLocksList = new ArrayList<M2MLock>();
                    mLocksAuthEndHashMap = new HashMap<String, Long>();
                    mLocksOnlineHashMap = new HashMap<String, Integer>();
                    mFingerPrintHashMap = new HashMap<String, List<SKey>>();
                    mPasswdHashMap = new HashMap<String, List<PassWord>>();
                    mMKeyShareRecordHashMap = new HashMap<String, List<MKeyShareRecord>>();
                    mSLogHashMap = new HashMap<String, List<SLog>>();
                    JsonParser syParser = new JsonParser();
                    JsonElement json_locks_element = syParser.parse(json_locks_string);
                    if (!json_locks_element.isJsonNull()) {
                        JsonArray locks_list = json_locks_element.getAsJsonArray();
                        Logger.t(TAG).d("download own locks, count: " + locks_list.size());

                        for (i = 0; i < locks_list.size(); i++) {
                            JsonObject lock_json = locks_list.get(i).getAsJsonObject();
                            String device_mac = GetJsonKey.getJsonKeyAsString(lock_json, "lock_id");

                            //reads fast info
                            try {
                                // Only the exact text "1" marks the key fast. Any other value, or
                                // an exception while reading it (such as a null value reaching
                                // equals), marks it unfast, so LSTO gets one of the two calls for
                                // each lock reached.
                                String fast = GetJsonKey.getJsonKeyAsString(lock_json, "fast");
                                if (fast.equals("1"))
                                    LSTO.GetInstance().setUserKeyFast(device_mac);
                                else
                                    LSTO.GetInstance().setUserKeyUnfast(device_mac);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LSTO.GetInstance().setUserKeyUnfast(device_mac);
                            }

                            String friendly_name_hex = GetJsonKey.getJsonKeyAsString(lock_json, "comment");
                            String friendly_name = null;
                            if (friendly_name_hex != null && !friendly_name_hex.isEmpty())
                                friendly_name = CBL.HexStr2Utf8Str(friendly_name_hex);
                            // A -1 from the reader is taken as missing and replaced by 1.
                            int pin = GetJsonKey.getJsonKeyAsInt(lock_json, "pin");
                            if (pin == -1)
                                pin = 1;
                            // The "ltk" hex string is turned into bytes; without it the lock is
                            // rejected below.
                            String str_ltk = GetJsonKey.getJsonKeyAsString(lock_json, "ltk");
                            byte[] ltk = null;
                            if (str_ltk != null && !str_ltk.isEmpty()) {
                                ltk = SecureMessage.hexStringToByteArray(str_ltk);
                            }
                            // A lock missing its id, decoded name or key ends the whole parse at
                            // once, skipping later locks and the remaining sections of this lock.
                            // The method still returns true, keeping the locks already stored.
                            if (device_mac == null || device_mac.isEmpty() ||
                                    friendly_name == null || ltk == null) {
                                Logger.t(TAG).e("download own lock, resolve on lock some information wrong!");
                                return ret;
                            }
                            M2MLock m2mlock = new M2MLock(device_mac, friendly_name, 6, pin, ltk);
                            mLocksList.add(m2mlock);

                            String lockauthend_string;
                            long lockauthend_long = 0;
                            // Any "authend" text present is parsed as a long; absence leaves 0 in
                            // the table.
                            lockauthend_string = GetJsonKey.getJsonKeyAsString(lock_json, "authend");
                            if (lockauthend_string != null)
                                lockauthend_long = Long.valueOf(lockauthend_string);
                            mLocksAuthEndHashMap.put(device_mac, lockauthend_long);

                            // -1 marks a missing value and is stored as 0, the same value the
                            // getter returns for unknown locks.
                            int online = GetJsonKey.getJsonKeyAsInt(lock_json, "online");
                            if (online == -1)
                                online = 0;
                            mLocksOnlineHashMap.put(device_mac, online);

                            JsonArray json_finger_list = GetJsonKey.getJsonKeyAsJsonArray(lock_json, "fingerprints");
                            if (json_finger_list != null) {
                                List<SKey> tmp_fingerlist = new ArrayList<SKey>();
                                int j, list_size = json_finger_list.size();
                                for (j = 0; j < list_size; j++) {
                                    JsonObject finger_json = json_finger_list.get(j).getAsJsonObject();
                                    int key_id = GetJsonKey.getJsonKeyAsInt(finger_json, "id");
                                    // Fingerprints carry no key text in this reply, so each SKey
                                    // gets an empty key; "no_comment" stands in when no hex
                                    // comment is present.
                                    String key = "";
                                    String comment = "no_comment";
                                    String comment_hex = GetJsonKey.getJsonKeyAsString(finger_json, "comment");
                                    if (null != comment_hex)
                                        comment = CBL.HexStr2Utf8Str(comment_hex);

                                    // An entry without a valid id stops reading this lock's
                                    // fingerprints; earlier ones are still stored.
                                    if (key_id == -1) {
                                        Logger.t(TAG).e("download own lock, resolve on finger some information wrong!");
                                        break;
                                    }
                                    SKey finger = new SKey(key_id, key, comment);
                                    tmp_fingerlist.add(finger);
                                }
                                mFingerPrintHashMap.put(device_mac, tmp_fingerlist);
                            }

                            JsonArray json_passwd_list = GetJsonKey.getJsonKeyAsJsonArray(lock_json, "passwords");
                            if (json_passwd_list != null) {
                                List<PassWord> tmp_passwdlist = new ArrayList<PassWord>();
                                int k, list_size = json_passwd_list.size();
                                for (k = 0; k < list_size; k++) {
                                    String comment;
                                    JsonObject passwd_json = json_passwd_list.get(k).getAsJsonObject();
                                    int passwd_id = GetJsonKey.getJsonKeyAsInt(passwd_json, "id");
                                    String passwd = GetJsonKey.getJsonKeyAsString(passwd_json, "password");
                                    comment = GetJsonKey.getJsonKeyAsString(passwd_json, "comment");
                                    comment = CBL.HexStr2Utf8Str(comment);
                                    // A password needs an id and non-empty text. The first entry
                                    // lacking either stops the loop, and the list keeps only the
                                    // entries before it.
                                    if (passwd_id == -1 || passwd == null || passwd.isEmpty()) {
                                        Logger.t(TAG).e("download own lock, resolve on password some information wrong!");
                                        break;
                                    }
                                    PassWord mPassWord = new PassWord(passwd_id, passwd, comment);
                                    tmp_passwdlist.add(mPassWord);
                                }
                                mPasswdHashMap.put(device_mac, tmp_passwdlist);
                            }

                            JsonArray json_mkey_sharerecord_list = GetJsonKey.getJsonKeyAsJsonArray(lock_json, "mkeys");
                            if (json_mkey_sharerecord_list != null) {
                                List<MKeyShareRecord> tmp_mkey_sharerecord_list = new ArrayList<MKeyShareRecord>();
                                int m, list_size = json_mkey_sharerecord_list.size();
                                for (m = 0; m < list_size; m++) {
                                    JsonObject sharerecord_json = json_mkey_sharerecord_list.get(m).getAsJsonObject();
                                    int keyid = GetJsonKey.getJsonKeyAsInt(sharerecord_json, "id");
                                    String keyltk = GetJsonKey.getJsonKeyAsString(sharerecord_json, "key");
                                    String keycomment = GetJsonKey.getJsonKeyAsString(sharerecord_json, "comment");
                                    keycomment = CBL.HexStr2Utf8Str(keycomment);
                                    String assigned_string = GetJsonKey.getJsonKeyAsString(sharerecord_json, "assigned");
                                    // "assigned" defaults to true when it is absent or neither "1"
                                    // nor "0", and only "1" reads "authend". For "assigned":"0"
                                    // the record keeps assigned false and authend 0.
                                    boolean assigned_boolean = true;
                                    long authend_long = 0L;
                                    if (assigned_string != null && !assigned_string.isEmpty()) {
                                        if (assigned_string.equals("1")) {
                                            assigned_boolean = true;
                                            String authend_string = GetJsonKey.getJsonKeyAsString(sharerecord_json, "authend");
                                            if (authend_string != null && !authend_string.isEmpty())
                                                authend_long = Long.valueOf(authend_string);
                                        } else if (assigned_string.equals("0"))
                                            assigned_boolean = false;
                                    }
                                    // An online value of -1 leaves online_boolean false, but it is
                                    // also one of the rejection tests below; values other than -1,
                                    // 0 and 1 are accepted and read as false.
                                    int online_int = GetJsonKey.getJsonKeyAsInt(sharerecord_json, "online");
                                    boolean online_boolean = false;
                                    if (online_int == -1) {
                                        // Do nothing.
                                    } else if (online_int == 0)
                                        online_boolean = false;
                                    else if (online_int == 1)
                                        online_boolean = true;

                                    String receiverid = GetJsonKey.getJsonKeyAsString(sharerecord_json, "user_id");
                                    // "start_time" text becomes the share time as a long, or 0
                                    // when absent.
                                    String sharetime_string = GetJsonKey.getJsonKeyAsString(sharerecord_json, "start_time");
                                    long sharetime_long = 0;
                                    if (sharetime_string != null && !sharetime_string.isEmpty())
                                        sharetime_long = Long.valueOf(sharetime_string);

                                    // The first record missing its id, key, comment, receiver or
                                    // online state ends this lock's shared-key loop, keeping the
                                    // records before it.
                                    if (keyid == -1 ||
                                            keyltk == null ||
                                            keyltk.isEmpty() ||
                                            keycomment == null ||
                                            online_int == -1 ||
                                            receiverid == null) {
                                        Logger.t(TAG).e("download own lock, resolve on mkey sharerecord some information wrong!");
                                        break;
                                    }
                                    MKeyShareRecord sharerecord = new MKeyShareRecord(keyid, keyltk, keycomment,
                                            authend_long, assigned_boolean, online_boolean, receiverid, sharetime_long);
                                    tmp_mkey_sharerecord_list.add(sharerecord);
                                }
                                mMKeyShareRecordHashMap.put(device_mac, tmp_mkey_sharerecord_list);
                            }

                            JsonArray json_slog_list = GetJsonKey.getJsonKeyAsJsonArray(lock_json, "logs");
                            if (json_slog_list != null) {
                                List<SLog> tmp_sloglist = new ArrayList<SLog>();
                                int k, list_size = json_slog_list.size();
                                for (k = 0; k < list_size; k++) {
                                    JsonObject slog_json = json_slog_list.get(k).getAsJsonObject();
                                    int log_id = GetJsonKey.getJsonKeyAsInt(slog_json, "log_id");
                                    int key_id = GetJsonKey.getJsonKeyAsInt(slog_json, "key_id");
                                    String key_des = GetJsonKey.getJsonKeyAsString(slog_json, "key_desc");
                                    // Log key descriptions are hex and are decoded before the
                                    // emptiness test below.
                                    key_des = CBL.HexStr2Utf8Str(key_des);
                                    int cmd_type = GetJsonKey.getJsonKeyAsInt(slog_json, "cmd_type");
                                    long time_stamp = 0;
                                    String str_time_stamp = GetJsonKey.getJsonKeyAsString(slog_json, "time_stamp");
                                    if (str_time_stamp != null && !str_time_stamp.isEmpty())
                                        time_stamp = Long.valueOf(str_time_stamp);
                                    // A log needs a log id, key id, cmd type and non-empty
                                    // description. The time stamp and "key_uuid" are optional, and
                                    // the uuid defaults to an empty string.
                                    if (log_id == -1 || key_id == -1 || key_des.isEmpty() || cmd_type == -1) {
                                        Logger.t(TAG).e("download own lock, resolve on log some information wrong!");
                                        break;
                                    }
                                    String key_uuid = GetJsonKey.getJsonKeyAsString(slog_json, "key_uuid");
                                    if (key_uuid == null)
                                        key_uuid = "";

                                    SLog mSLog = new SLog(log_id, time_stamp, key_id, key_des, cmd_type, key_uuid);
                                    tmp_sloglist.add(mSLog);
                                }

                                mSLogHashMap.put(device_mac, tmp_sloglist);
                            }
                        }
                    }
                } else
                    Logger.t(TAG).e("json element null");
            }
        } else
            ret = false;
        // True unless the base parse failed, including after the early return on a bad lock.
        return ret;
    }

    @Override
    public String getData() {
        // Returns the data field as JSON text, whether it is an object or an array.
        return super.getDataObj().toString();
    }
}
