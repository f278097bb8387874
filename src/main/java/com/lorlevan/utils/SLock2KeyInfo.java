/*
 * Converts a locally stored SLock into a GetKeyResponse.KeyInfo. It looks up the lock's key bytes
 * and expiry time in the CBL instance by user key number and lock id, and it hex-encodes the key.
 * The unit, community and property fields are filled with fixed own-device placeholders and
 * localized titles.
 */
package com.lorlevan.utils;

import android.content.Context;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;

public class SLock2KeyInfo {

    public static GetKeyResponse.KeyInfo slock2KeyInfo(Context m_Context, SLock slock) {
        GetKeyResponse.KeyInfo keyinfo = new GetKeyResponse.KeyInfo();
        keyinfo.mLockUUID = slock.mLockID;
        
        keyinfo.mKeyTitle = slock.mComment;
        keyinfo.mKey=SecureMessage.byteArrayToHexString(CBL.GetInstance().GetLTKByPIN(slock.mUsermKey,
                slock.mLockID));
        long expireTime = CBL.GetInstance().GetMKeyExpireTime(slock.mUsermKey,
                slock.mLockID);
        if (keyinfo.mOutDate!=null&&!keyinfo.mOutDate.isEmpty())
        {
           keyinfo.mOutDate = CBL
                    .GetFormatDateStringBySecond(expireTime);
        }
                // The user id is the decimal string of the user key number, e.g. 7 becomes "7".
                keyinfo.mUserID = String.valueOf(slock.mUsermKey);
        keyinfo.mUnitUUID = "own_unit_uuid";
        keyinfo.mUnitTitle = m_Context.getResources().getString(
                R.string.cn_slock_myunit);
        keyinfo.mCommunityUUID = "own_community_uuid";
        keyinfo.mCommunityTitle = m_Context.getResources().getString(
                R.string.cn_slock_mydevice);
        keyinfo.mCommunityContact = "own_device";
        keyinfo.mCommunityContactPhone = "own_device";
        keyinfo.mPropertyUUID = "own_device";
        keyinfo.mPropertyTitle = "own_device";
        keyinfo.mAuthDateStart=null;
        // An expiry of 0 gives end date "0" and status 1; any other value is formatted as a date
        // and gives status 2.
        if(expireTime==0){
        	keyinfo.mAuthDateEnd= String.valueOf(0);
            keyinfo.mAuthStatus = 1;
        }else{
        	keyinfo.mAuthDateEnd = CBL
                    .GetFormatDateStringBySecond(expireTime);
            keyinfo.mAuthStatus = 2;
        }
        return keyinfo;
    }

}
