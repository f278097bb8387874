/*
 * Wraps one BLE lock session: it builds 20-byte frames on a GATT characteristic, encrypts and
 * signs them with the session nonce and ltk, and checks and decrypts frames that come back. An
 * outgoing command goes through insertCommand, then optionally insertData, then
 * encryptAndSignMessage, which stamps the counter and replaces the plaintext with ciphertext plus
 * MAC. An incoming frame goes through validateAndDecryptMessageIn, which leaves plaintext on the
 * characteristic so that parseStatus or parseSessionReady can read it. msgCounter is shared by
 * both directions and the shown methods only ever raise it, so old or repeated frames are refused.
 */
package com.lorlevan.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class ILock extends NorriRaBLEDevice {
    public static final String TAG = "Ilock";
    public static final String VERSION_01="0.1";
    public static final String VERSION_02="0.2";
    public String LockVersion;

    public static final int ILLEGAL_KEYID = 127;
    public static final int ILLEGAL_KEY_TRIES = 128;

    // Offset Defines the position of byte(s) that contain the necessary information
    public static final int OFFSET_TYPE = 2;
    /**
     * Plaintext frame layout: bytes 0-1 hold the counter and bytes 2-3 the message type, both as
     * little-endian UINT16, and bytes 4-15 hold the 12-byte payload. Several offsets share byte 4
     * or 5 because each belongs to a different message type.
     */
    public static final int OFFSET_COUNTER = 0;
    public static final int OFFSET_DATA = 4;    //12 bytes
    public static final int OFFSET_ADV_TIME = 5;
    public static final int OFFSET_FACTORY_DATA = 4;
    public static final int OFFSET_FINGER_CODE = 5;
    public static final int OFFSET_FINGER_EXIST = 7;
    public static final int OFFSET_FINGER_RET = 4;
    public static final int OFFSET_KEY_ID = 4;
    public static final int OFFSET_PASSWD_RET = 4;
    public static final int OFFSET_WIFI_SECTION_NUMBER = 5;

    // Messages sent from the phone to the lock
    public static final int MSG_GET_STATUS = 0;
    /**
     * Command codes are written as the UINT16 type by insertCommand; for example, MSG_UNLOCK puts
     * 0x02, 0x00 in bytes 2 and 3.
     */
    public static final int MSG_LOCK = 1;
    public static final int MSG_UNLOCK = 2;
    public static final int MSG_AUTOLOCK_DISABLE = 3;
    public static final int MSG_AUTOLOCK_ENABLE = 4;
    public static final int MSG_ALARM_ON = 5;
    public static final int MSG_ALARM_OFF = 6;
    public static final int MSG_IKEY_ADD_MODE = 7;
    public static final int MSG_IKEY_RUN_MODE = 8;
    public static final int MSG_IKEY_READ_ROMID = 9;
    public static final int MSG_IKEY_DELETE_ROMID = 10;
    public static final int MSG_IKEY_DELETE_ALL = 11;
    public static final int MSG_START_SESSION = 12;
    public static final int MSG_LOG_READ = 12;
    public static final int MSG_MKEY_ADD = 13;
    public static final int MSG_MKEY_DEL = 14;
    public static final int MSG_RTC_SYNC = 15;
    public static final int MSG_LTK_VERIFY = 16;
    public static final int MSG_LTK_WRITE = 17;
    public static final int MSG_MKEY_DELALL = 18;
    public static final int MSG_ADV_CHANGE = 19;
    public static final int MSG_FINGER_RECORD = 30;
    public static final int MSG_FINGER_DELETE = 31;
    public static final int MSG_FINGER_RESET = 32;
    public static final int MSG_PASSWD_APPLY = 35;

    public static final int MSG_UNKNOWN = 1000;
    public static final int MSG_ILLEGAL = 1111;
    public static final int MSG_ILLEGAL_KEY_TRIES = 2222;
    public static final int MSG_WIFI_SSID = 21;
    public static final int MSG_WIFI_PWD = 22;
    public static final int MSG_WIFI_TYPE = 23;
    public static final int MSG_WIFI_VERIFYCODE = 24;
    public static final int MSG_WIFI_CONNECT = 25;

    // Messages sent from the lock to the phone
    public static final int RECV_MSG_STATUS = 0;
    /**
     * Type codes are read from bytes 2-3 of a decrypted incoming frame. A number can mean
     * different things in each direction: 2 is MSG_UNLOCK going out but
     * RECV_MSG_LOCK_STATUS_CHANGE coming in.
     */
    public static final int RECV_MSG_REED_SWITCH_CHANGE = 1;
    public static final int RECV_MSG_LOCK_STATUS_CHANGE = 2;
    public static final int RECV_MSG_BATTERY_MEASURE_CHANGE = 3;
    public static final int RECV_MSG_ALARM_STATUS_CHANGE = 4;
    public static final int RECV_MSG_MOTOR_STATUS_CHANGE = 5;
    public static final int RECV_MSG_IKEY_MODE_CHANGE = 6;
    public static final int RECV_MSG_IKEY_READ_RESPONSE = 7;
    public static final int RECV_MSG_LOG_READ_RESPONSE = 8;
    public static final int RECV_MSG_IKEY_DELETE_SUCCESS = 10;
    public static final int RECV_MSG_CONNECTION_SETUP = 13;
    public static final int RECV_MSG_MKEY_ADD_LTK = 14;
    public static final int RECV_MSG_MKEY_ADD_SUCCESS = 15;
    public static final int RECV_MSG_MKEY_DELETE_SUCCESS = 16;
    public static final int RECV_MSG_LTK_VERIFY = 17;
    public static final int RECV_MSG_LTK_WRITE = 18;
    public static final int RECV_MSG_FACTORY_SET = 20;
    public static final int RECV_MSG_WIFI_SSID = 22;
    public static final int RECV_MSG_WIFI_PWD = 23;
    public static final int RECV_MSG_WIFI_TYPE = 24;
    public static final int RECV_MSG_WIFI_VERIFYCODE = 25;
    public static final int RECV_MSG_CONNECT_RESULT = 26;
    public static final int RECV_MSG_CONFIG_RESULT = 27;
    public static final int RECV_MSG_FINGER_RECORD = 30;
    public static final int RECV_MSG_FINGER_DELETE = 31;
    public static final int RECV_MSG_FINGER_RESET = 32;
    public static final int RECV_MSG_PASSWD_APPLY = 35;

    public static final int VERIFY_NEWPASSWORD_ID = 4;
    public static final int VERIFY_OLDPASSWORD_ID = 4;

    public int keyId;
    /**
     * Long-term key used with nonce by every encrypt, MAC and decrypt call in a session;
     * RemoteEncryptVerify instead hashes its hex text.
     */
    public byte[] ltk;

    /**
     * Highest counter sent or accepted. encryptAndSignMessage increments it before each send, and
     * validateAndDecryptMessageIn raises it to each accepted incoming counter, so both directions
     * share one sequence: after accepting 6, the next send carries 7.
     */
    public long msgCounter;
    /**
     * Records the counter stamped on the most recent frame sent by encryptAndSignMessage.
     */
    public long lastSendCounter;

    public int lastBatteryLevel;
    public boolean locked;
    public boolean doorOpened;
    public boolean alarmOn;
    public boolean autolockDisabled;
    public boolean iKeyAddMode;
    public boolean doubleLocked;
    public boolean motorOn;
    public boolean mRTCSynced;
    public boolean mWifiConfig;
    /**
     * Session nonce; the constructor leaves it null, so it must be assigned before any method
     * except RemoteEncryptVerify encrypts or checks a frame.
     */
    public byte[] nonce;

    /**
     * Becomes true once parseStatus has read the status bits; among the shown methods only
     * setStatusValid clears it.
     */
    private boolean statusValid = false;

    /**
     * Counters start at zero, so the first outgoing frame carries counter 1 and any incoming
     * counter from 1 to 0xFFFE is accepted.
     */
    public ILock(String deviceAddress, String friendlyName, int lockType, int keyId, byte[] ltk) {
        super(lockType, deviceAddress, friendlyName);

        this.keyId = keyId;
        this.ltk = ltk;
        this.msgCounter = 0;
        this.lastSendCounter = 0;
    }
    
    public static final int OFFSET_LOG_READ = 4 ;
    public static final int OFFSET_IKEY_READ = 4;
    public static final int OFFSET_WIFI_CODE = 4;

    /* AES with the MD5 of the hex-encoded ltk used as both nonce and key; returns ciphertext + MAC as hex */
    public String RemoteEncryptVerify(String mPassward){
    	String mVerify = null;	
    	byte[] data = SecureMessage.hexStringToByteArray(mPassward);
    	// Only 16 bytes are encrypted: copyOfRange pads a shorter input with zero bytes, and
    	// anything past byte 16 is dropped.
    	byte[] newdata = Arrays.copyOfRange(data, 0, 16);


        byte[] ltk2 = null;
        String password;
        // The key is derived from the ltk's hex text, not from its raw bytes, so the MD5 depends
        // on the exact spelling byteArrayToHexString produces.
        password = SecureMessage.byteArrayToHexString(this.ltk);
        try {
            ltk2 = password.getBytes("UTF-8");
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            ltk2 = md5.digest(ltk2);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

   
        // Unlike the session methods, this reads neither the nonce field nor msgCounter, so it
        // needs no open session and does not change session state.
        byte[] ciphertext = SecureMessage.encryptMessage(newdata, ltk2,ltk2);

        if(ciphertext==null){
        	Log.e(TAG, "Unable to encrypt message to ciphertext!");
        }else{
        	byte[] mac = SecureMessage.calculateMac(ciphertext, ltk2,ltk2);
        	if(mac == null){
        	    Log.e(TAG, "Unable to calculate message MAC!");
        	}else{
        		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        		try {
        		    outputStream.write(ciphertext);
        		    outputStream.write(mac);
        		} catch (IOException e) {
        		    e.printStackTrace();
        		    Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
        		    return mVerify;
        		}
        		byte[] result = outputStream.toByteArray();
        		mVerify = SecureMessage.byteArrayToHexString(result);
        	}
        }
    	// Hex of the ciphertext followed by the MAC, or null if encryption, MAC or concatenation
    	// failed.
    	return mVerify;
    }

    public boolean encryptSession(BluetoothGattCharacteristic ch, String mWorkKey, int keyType, int encIn) {

        // Casting keeps only the low 8 bits; for example, keyType 257 becomes 1.
        byte myKeyType = (byte) keyType;
        byte myEncIn = (byte) encIn;
        byte myrfu = 0;
        byte[] data = SecureMessage.hexStringToByteArray(mWorkKey);
        // The first 16 bytes of the decoded work key; a shorter key is padded with zero bytes.
        byte[] newdata = Arrays.copyOfRange(data, 0, 16);

        // Encrypted under the session nonce and ltk, but with no counter stamped and no MAC
        // appended.
        byte[] ciphertext = SecureMessage.encryptMessage(newdata, nonce, ltk);
        if (ciphertext == null) {
            Log.e(TAG, "Unable to encrypt message to ciphertext!");
            return false;
        } else {
           // The frame is keyType, encIn, two zero bytes, then the ciphertext; it replaces the
           // characteristic value, and setValue's result is returned.
           ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    outputStream.write(myKeyType);
                    outputStream.write(myEncIn);
                    outputStream.write(myrfu);
                    outputStream.write(myrfu);
                    outputStream.write(ciphertext);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
                    return false;
                }
                byte[] result = outputStream.toByteArray();

                return(ch.setValue(result));
            }
    }

    public boolean encryptAndSignMessage(BluetoothGattCharacteristic ch) {
        // The counter advances before any step that can fail, so a failed send still uses up a
        // number.
        msgCounter += 1;
        lastSendCounter = msgCounter;

        // Only the low 16 bits are written, little-endian; msgCounter 65537 stamps 0x0001.
        if(ch.setValue((int) msgCounter, BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_COUNTER) == false) {
            Log.e(TAG, "Unable to set message counter!");
            return false;
        }

        // Expects the type and payload already placed by insertCommand and insertData; only bytes
        // 0-15 are encrypted, and bytes 16-19 of the plaintext frame are dropped.
        byte[] data = Arrays.copyOfRange(ch.getValue(), 0, 16);

        byte[] ciphertext = SecureMessage.encryptMessage(data, nonce, ltk);

        if(ciphertext == null) {
            Log.e(TAG, "Unable to encrypt message to ciphertext!");
            return false;
        }else{
        	// The MAC is computed over the ciphertext, not over the plaintext.
        	byte[] mac = SecureMessage.calculateMac(ciphertext, nonce, ltk);
        	if(mac == null) {
        		Log.e(TAG, "Unable to calculate message MAC!");
        		return false;
        	}else{
        		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        		try {
        			outputStream.write(ciphertext);
        			outputStream.write(mac);
        		} catch (IOException e) {
        			e.printStackTrace();
        			Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
        			return false;
                    }

                    byte[] result = outputStream.toByteArray();

                    // On success the plaintext is gone from the characteristic, which now holds
                    // the ciphertext followed by the MAC.
                    if(ch.setValue(result) == false) {
                        Log.e(TAG, "Unable to set characteristic value to ciphertext+MAC!");
                        return false;
                    }
                }
            }

            return true;
        }
    

    public boolean encryptAndSignMessage1(BluetoothGattCharacteristic ch) {
        // Works like encryptAndSignMessage but leaves bytes 0-1 and msgCounter untouched, so
        // whatever counter the caller already put in the frame is the one sent.
        byte[] data = Arrays.copyOfRange(ch.getValue(), 0, 16);
        byte[] ciphertext = SecureMessage.encryptMessage(data, nonce, ltk);
        
        if (ciphertext == null) {
            Log.e(TAG, "Unable to encrypt message to ciphertext!");
            return false;
        } else {
        	byte[] mac = SecureMessage.calculateMac(ciphertext, nonce, ltk);
        	if(mac == null) {
        		Log.e(TAG, "Unable to calculate message MAC!");
        		return false;
        	} else {
        		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        		try {
        			outputStream.write(ciphertext);
        			outputStream.write(mac);
        		} catch (IOException e) {
        			e.printStackTrace();
        			Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
        			return false;
        	    }
        	    byte[] result = outputStream.toByteArray();
        	    if(ch.setValue(result) == false) {
        	        Log.e(TAG, "Unable to set characteristic value to ciphertext+MAC!");
        	        return false;
        	    }
        	}
        }
        return true;
    }

    public boolean validateAndDecryptMessageIn(BluetoothGattCharacteristic ch) {
        // A valid incoming frame is exactly 16 bytes of ciphertext followed by a 4-byte MAC.
        if(ch.getValue().length != 20){
            Log.e(TAG, "Data invalid!");
            return false;
        }
        else{          
            byte[] ciphertext = Arrays.copyOfRange(ch.getValue(), 0, 16);
            byte[] mac = Arrays.copyOfRange(ch.getValue(), 16, 20);
            
        		// The MAC is checked before anything is decrypted, so a frame with a bad MAC
        		// leaves the characteristic unchanged.
        		boolean validMac = SecureMessage.validateMac(ciphertext, mac, nonce, ltk);
                if(!validMac) {
                    Log.e(TAG, "MAC invalid!");
                    return false;
                } else {
                    byte[] data = SecureMessage.decryptMessage(ciphertext, nonce, ltk);
                    
                    // Replacing the value with plaintext is what lets parseStatus and
                    // parseSessionReady read fields afterwards. This happens even if the counter
                    // check below then fails.
                    ch.setValue(data);
                    
                    int counter = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_COUNTER);
                    
                    // only a fresh counter is accepted; 0xFFFF is rejected
                    if(counter != 0xFFFF && counter > msgCounter) {
                        // With msgCounter at 5, counter 6 is accepted and stored; a repeated 5 or
                        // an older 3 returns false.
                        msgCounter = counter;
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    

    public static final int OFFSET_NEW_MKEY_ID = 4;

    public boolean parseSessionReady(BluetoothGattCharacteristic ch) {
        // reads the message type and the byte after it; the values are not used
        ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_TYPE).intValue();
        ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, OFFSET_NEW_MKEY_ID).intValue();
        // Always reports true once both reads succeed; for a frame shorter than 5 bytes
        // getIntValue returns null and the intValue call throws.
        return true;
    }

    public void parseStatus(BluetoothGattCharacteristic ch) {
        int counter = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_TYPE);
        // Battery level is byte 4 and the status bit field is byte 5 of the plaintext, so this
        // must run after validateAndDecryptMessageIn.
        this.lastBatteryLevel = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, OFFSET_BATT_LEVEL);
        int stat = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, OFFSET_STATUS_BITS);
        // Each flag tests one bit; for example, stat 0x41 sets locked and mRTCSynced and clears
        // all the others.
        this.locked        = (stat & PROPERTY_LOCK)     > 0 ? true : false;
        this.doorOpened    = (stat & PROPERTY_DOOR)     > 0 ? true : false;
        this.alarmOn       = (stat & PROPERTY_ALARM)    > 0 ? true : false;
        this.autolockDisabled = (stat & PROPERTY_MODE_AUTOLOCK_DISABLE) > 0 ? true : false ;
        this.iKeyAddMode   = (stat & PROPERTY_MODE_IKEY_ADD) > 0 ? true : false ;
        this.motorOn       = (stat & PROPERTY_MOTOR) > 0 ? true : false ;
        this.mRTCSynced    = (stat & PROPERTY_RTCSYNC) > 0 ? true : false ;
        this.mWifiConfig   = (stat & PROPERTY_WIFICONFIG) > 0 ? true : false ;
        // Set only after every field has been read, so isStatusValid never reports a half-parsed
        // status.
        this.statusValid = true;
    }

    public static final int OFFSET_IKEY_MODE = 5;
    /**
     * Single-bit masks for the status byte at OFFSET_STATUS_BITS; 0x10 marks iKey add mode, and
     * because no two masks share a bit, each flag is independent.
     */
    public static final int PROPERTY_MODE_IKEY_ADD = 0x10;
    public static final int PROPERTY_MODE_IKEY_RUN = 0;

    public static final int OFFSET_STATUS_BITS = 5;
    public static final int OFFSET_BATT_LEVEL = 4;
    public static final int PROPERTY_LOCK = 1;
    public static final int PROPERTY_DOOR = 2;
    public static final int PROPERTY_ALARM = 4;
    public static final int PROPERTY_MODE_AUTOLOCK_DISABLE = 8;
    public static final int PROPERTY_MOTOR  = 32;
    public static final int PROPERTY_RTCSYNC = 64;
    public static final int PROPERTY_WIFICONFIG  = 128;
    
    public BluetoothGattCharacteristic insertCommand(BluetoothGattCharacteristic ch, int cmd) {
    	//清0
    	ch.setValue(new byte[20]);
        // Zeroing first keeps bytes from an earlier frame out of the new one, and leaves the
        // counter bytes at 0 for encryptAndSignMessage to fill.
        if(ch.setValue(cmd, BluetoothGattCharacteristic.FORMAT_UINT16, OFFSET_TYPE) == false) {
            Log.e(TAG, "Unable to set message type!");
        }
       
        // A failed write is only logged; the characteristic is returned either way.
        return ch;
    }

    public BluetoothGattCharacteristic insertData(BluetoothGattCharacteristic ch, byte[] data) {
        byte[] dat = ch.getValue();
        // Exactly 12 bytes are copied into bytes 4-15. Fewer than 12 throws
        // ArrayIndexOutOfBoundsException, and extra bytes are ignored. The frame must already be
        // at least 16 bytes long, as insertCommand makes it.
        for(int i = 0; i < 12; i++) {
        	dat[OFFSET_DATA + i] = data[i];
    	}       
        if(ch.setValue(dat) == false) {
            Log.e(TAG, "Unable to set message data!");
        }
        return ch;
    }

    public BluetoothGattCharacteristic insertAllData(BluetoothGattCharacteristic ch, byte[] data) {
        return ch;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }
}
