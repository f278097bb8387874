/*
 * Builds a caret-joined description of a key and encrypts it with the current user's remote-send
 * key taken from LSTO. It returns null when no LSTO instance is available.
 */
package com.lorlevan.utils;

import android.content.Context;
import android.util.Log;

import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;

public class MKeySendEncode {
    private static final String TAG = "MKeySendEncode";

    public static String remotesendMD5Encode(Context context,String LockAddr,String LockComment,int LockType,int KeyId,String KeyLTK,long Authend,int online)
    {
        String en_str = null;
        String key_id = String.valueOf(KeyId);
        String lock_name = CBL.GetInstance().GetLockComment(LockAddr);
        String Lock_type = String.valueOf(LockType);
        // Field order is lock name (looked up in CBL by address), address, KeyLTK, key id,
        // Authend, lock type and online, e.g. Door^AA:BB^k1^3^0^1^1.
        String encode = lock_name.concat("^") + LockAddr.concat("^") + KeyLTK.concat("^") + key_id.concat("^") + String.valueOf(Authend).concat("^")
                + Lock_type.concat("^") + online;
        if(LSTO.GetInstance() == null)
        {
            Log.e(TAG, "cannot get LSTO!");
        }
        else {
            STOData.EncrptKey result = LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
            String encry_key = result.mKeyRemoteSend;
            en_str = SecureMessage.mKeyEncryptNew(encry_key,encode);
        }
        return en_str;
    }
}
