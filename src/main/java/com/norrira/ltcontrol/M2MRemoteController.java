/*
 * Drives a lock remotely over TLS instead of Bluetooth, reusing the BLE controller's command
 * tracking and status handling. Connecting asks a lock center for a relay address, opens a TLS
 * socket to that relay, expects a handshake frame of type 1, then sends a session request whose
 * feedback code 0 marks the session started. Commands become encrypted, MAC-signed 16-byte BLE
 * payloads wrapped in type-109 frames. After each successful write a 15-second timeout is armed
 * and a background worker keeps polling the socket, passing decoded frames to a handler that
 * decrypts them, checks the message counter and dispatches by message type. Socket reads, writes
 * and closing share M2MSocketMutex, and the message counter and nonce are shared by outgoing and
 * incoming messages.
 */
package com.norrira.ltcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norrira.ltcontrol.protocol.GetRelayServerResponse;
import com.norrira.ltcontrol.protocol.LogReadResponse;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolBase;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolFactory;
import com.norrira.ltcontrol.protocol.RelayMessage;
import com.norrira.ltcontrol.protocol.SessionRequest;
import com.norrira.ltcontrol.protocol.SessionResponse;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEMessage;
import com.norrira.stcontrol.M2MLog;
import com.norrira.utils.M2MRandomUtils;
import com.norrira.utils.M2MSSLSocketFactory;
import com.norrira.utils.M2MStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLSocket;

public class M2MRemoteController extends M2MBLEController
{
    private static final String TAG = "M2MRemoteController";
    /**
     * Single shared controller, created by init and returned by getController; it stays null until
     * init gets a non-null context.
     */
    private static M2MRemoteController Instance = null;

	/**
	 * Creates the shared controller only once; later calls keep the first instance, but
	 * M2MSocketMutex.init runs on every call, so init must run before any socket task uses the
	 * mutex.
	 */
	public static void init(Context app_context)
	{
		if (Instance == null && app_context != null)
			Instance = new M2MRemoteController(app_context);
		M2MSocketMutex.init();
	}	
	
	public static M2MRemoteController getController()
	{
		return Instance;
	}

	public static final int REMOTE_LOG_CAPACITY = 50;
	/**
	 * Message type carrying the 12-byte partial key that a later type-15 message combines into a
	 * new mKey.
	 */
	protected static final int RECV_MSG_MKEY_ADD_LTK = 14;
	
	private M2MSSLSocketFactory mSSLSocketFactory = null;
	private SSLSocket mTLSSocket = null;
	private M2MRemoteCtrlCallback mCallback = null;
	/**
	 * Holds the 16 random bytes from getNonce. Every encrypt, MAC and decrypt in the session uses
	 * it with the lock's LTK, so regenerating it mid-session changes the key material in both
	 * directions.
	 */
	private byte[] mNonce = null;
	private int mSessionID = 0;
	private String mSessionKey = null; 
	
	/**
	 * Background worker that repeatedly calls msgRead once a write has succeeded, until
	 * lockDisconnect stops it.
	 */
	private M2MAsyncWorker mSocketReader = null;
	
	/* Remote controller logs */
	public static final int REMOTE_LOG_BYTES = 9;
	/**
	 * Lowest log ID already known; only logs with a higher ID are kept in the cache.
	 */
	private int mStartLogId = 0;
	
	/* Handlers for relay server messages */
	
	private Handler mSocketReadHandler = new SocketReadHandler(this);
	
	protected static final int SESSION_KEY_LEN = 16;
	protected static final int SESSION_ID_LEN = 4;
	protected static final int MSG_TYPE_LEN = 1;
	protected static final int LOG_START_ID_LEN = 2;
	public static final int REMOTE_IKEY_ROMID_BYTES = 8;
	
    /**
     * Turns an expired command timeout into sessionTimeout. It is armed from msgWrite and
     * cancelled when a relayed reply or log list arrives, or on disconnect.
     */
    private SendCmdTimer mSendCmdTimer = new SendCmdTimer(this);
	
	/**
	 * Posted with a 15000 ms delay after each successful write.
	 */
	private Runnable mSendCmdTimeoutCallback = new Runnable() {
		public void run()
		{
			mSendCmdTimer.sendEmptyMessage(0);
		}
	}; 
	
    static class SendCmdTimer extends Handler {
    	
        /**
         * Weak reference so a pending delayed message does not keep the controller alive.
         */
        private WeakReference<M2MRemoteController> mRef; 
        
        SendCmdTimer(M2MRemoteController ref)
        {
            mRef = new WeakReference<M2MRemoteController>(ref);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
           M2MRemoteController controller = mRef.get();
           if ( controller != null )
                controller.sessionTimeout();
        }
    };

	/**
	 * Filled in by getRelayServer; if that lookup fails the previous values stay, initially null
	 * and 0, and tlsSocketCreate still uses them.
	 */
	private String mRelayHost = null;
	private int mRelayPort = 0;
	
	/**
	 * Shared counter. encryptMessage increments it for each outgoing command, and
	 * validateAndDecryptMessageIn accepts an incoming message only if its counter is higher, then
	 * raises it to that value.
	 */
	private int mMsgCounter = 0;
    private int mLastMsgCounter = 0;
    
    /**
     * Set by a type-14 message; a type-15 message reads its 12 bytes to build the new mKey, so
     * type 14 must arrive first.
     */
    private byte[] mPartNonce = null;
    
	protected static final int TCP_MSG_LEN = 60;
	protected static final int BLE_CMD_LEN = 20;
	/**
	 * Number of command data bytes in each 16-byte plaintext, after 2 counter bytes and 2 type
	 * bytes.
	 */
	protected static final int BLE_CMD_DATA_LEN = 12;
	
	public M2MRemoteController(Context app_context)
	{
	    setApplicationContext(app_context);
	        
		mSSLSocketFactory = new M2MSSLSocketFactory(app_context);
		mSocketReader = new M2MAsyncWorker();
	}
	
	public void setRemoteCtrlCallback(M2MRemoteCtrlCallback callback)
	{
	    mCallback = callback;
	}

	/**
	 * Each call replaces the nonce with 16 fresh random bytes and returns the same array that
	 * encryption then uses.
	 */
	public byte[] getNonce()
	{
        /* Generate random bytes as nonce */
	    mNonce = M2MRandomUtils.genRandomByteArray(SESSION_KEY_LEN);
        
        return mNonce;
	}
	
	/**
	 * Stores the credentials that sessionRequest sends, then starts connecting exactly as the
	 * no-argument overload does.
	 */
	public void lockConnect(int session_id, String session_key)
	{
	    mSessionID = session_id;
	    mSessionKey = session_key;
	    
	    lockConnect();
	}
	
	/**
	 * Stores the credentials without connecting; a later lockConnect() sends them.
	 */
	public void setSession(int session_id, String session_key)
	{
	    mSessionID = session_id;
        mSessionKey = session_key;
	}

	@Override
	public void lockConnect()
	{
	    // Starts only when a lock is selected and no session is started or being set up, so
	    // repeated calls while connecting are ignored.
	    if (getLock() != null && !mSessionStarted && !mLockConnecting)
	    {
	        // Both counters restart at zero for each session, so the first outgoing command
	        // carries counter 1.
	        mMsgCounter = 0;
	        mLastMsgCounter = 0;
	        
	        mLockConnecting = true;
	        if (mCallback != null)
	            mCallback.onLockConnecting();
	        
	        // Network work runs in the background; onPostExecute then sets the final flags and
	        // reports the result.
	        new RequestSessionAsncTask().execute();
	    }
	}

    @Override
    public void lockDisconnect()
    {
        // Cancels any pending command timeout so it cannot fire sessionTimeout after the
        // disconnect.
        mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
        
        if (mSessionStarted)
        {
            // The close runs on a background thread under the socket mutex, and disconnect clears
            // mSessionStarted right after without waiting for it.
            new CloseSessionAsncTask().execute();
        }
        
        // Polling stops before the session state is reset.
        mSocketReader.stop();
        disconnect();
    }
	
	/**
	 * Resets only local session state and notifies the callback; the socket itself is left to
	 * CloseSessionAsncTask.
	 */
	private void disconnect()
	{
		mLockConnecting = false;
		mSessionStarted = false;
		mMsgCounter = 0;
		mLastMsgCounter = 0;
		if (mCallback != null)
			mCallback.onLockDisconnected();
	}
	
	public void sKeyPair()
	{

	}
	
	public void sKeyPairCancel()
	{

	}

	@Override
	public void fingerprintAdd()
	{

	}

	@Override
	public void fingerprintDelete(int id)
	{
		/* Not supported on lock type 3 */
		if (3 == getLock().getType())
			return;
	}

	@Override
	public void fingerprintReset()
	{
		/* Not supported on lock type 3 */
		if (3 == getLock().getType())
			return;
	}
	
	public void setPermanentCombination(char[] passwd, int passwd_size) {
	
		/* Not supported on lock type 3 */
		if (3 == getLock().getType())
			return;
	}
	
	@Override
	public void logRead(int start)
	{
	    // Log IDs at or below this value are dropped when the list or single entries arrive.
	    mStartLogId = start;
	    
        /* Request logs starting at the lock's log capacity */
        int read_start = mILock.getLogCapacity();
		
		// The index goes out as 2 bytes little-endian; a capacity of 300 (0x012C) gives 0x2C, then
		// 0x01.
		byte cmd[] = new byte [2];
		cmd[0] = (byte)(read_start & 0xff);
		cmd[1] = (byte)((read_start >> 8) & 0xff);
        
        // Cleared before sending so entries from an earlier read are not mixed into this one.
        mLogCache.clear();        
        // Type 126 is the relay's log request; the answer is a type-127 frame handled in msgRead.
        new SendMsgAsyncTask(126, cmd).execute();
	}
	
	@Override
	protected void writeSecureCmd(int type, byte[] data)
	{
		// A command the command manager does not consider sendable yet is reported as
		// CMD_SENT_TOO_FAST and not sent.
		if (!mCmdMgr.isCmdSendable(type))
		{
			if (mCallback != null)
				mCallback.onCommunicationError(CommError.CMD_SENT_TOO_FAST);
			else 
			    Log.w(TAG, "Callback is null");
			return;
		}

        // Consumes the next message counter even if the later write fails.
        byte[] msg = encryptMessage(type, data);
		
		if (msg == null)
		{
			Log.w(TAG, "Failed to encrypt and sign BLE message");
			if (mCallback != null)
				mCallback.onCommunicationError(CommError.BLE_MSG_INCORRECT);
			
			// An encryption or MAC failure ends the session rather than sending anything.
			lockDisconnect();
			return;
		}
		
		// Recorded only after encryption succeeds, so the manager tracks the command actually
		// sent.
		mCmdMgr.setCmd(type);
        
        // Type 109 wraps the encrypted BLE command for the relay; the lock's reply also comes back
        // as a type-109 frame.
        new SendMsgAsyncTask(109, msg).execute();
	}
	
	/**
	 * Indicate the user when the session is not terminated within a given
	 * period. 
	 */
	private void sessionTimeout()
	{
		// Runs when no reply arrived within 15 seconds of a write; does nothing if the session has
		// already ended.
		if (mSessionStarted)
        {
		    lockDisconnect();
            if (mCallback != null)
                mCallback.onRemoteSessionTimeout();
        }
	}

    /**
     * Asks the lock center which relay to use. It skips a 20-byte greeting, sends a type-4
     * request, and parses the reply as a GetRelayServerResponse to get host and port. Errors are
     * only printed, which leaves the previous relay address in place.
     */
    private void getRelayServer(String lockcenter_host, int lockcenter_port)
    {
        SSLSocket lockcenter = null;
        try
        {
             lockcenter = (SSLSocket) mSSLSocketFactory.createSocket(lockcenter_host, lockcenter_port);
             
             /* Receive handshake header */
             InputStream response = lockcenter.getInputStream();
             
             // The greeting is read into a 20-byte buffer and its contents are ignored.
             byte[] buffer = new byte[20];
             response.read(buffer);
             
             M2MLTCtrlProtocolBase protocol = M2MLTCtrlProtocolFactory.createProtocol(4);
             byte[] req = protocol.getBytes();
             
             OutputStream request = lockcenter.getOutputStream();
             request.write(req);
             
             response = lockcenter.getInputStream();
             buffer = new byte[4];
             response.read(buffer);
             
             /* 4-byte header, then 4-byte data length, then the data */
             protocol = M2MLTCtrlProtocolFactory.createProtocol(buffer);
             
             // Reuses the 4-byte buffer for the length field that follows the header.
             response.read(buffer);
             protocol.setDataLength(buffer);
    
             buffer = readData(response, protocol.getDataLength());
             protocol.setData(buffer);                
             
             // The factory picks the reply class from the header; this cast assumes the header
             // named the relay-server reply.
             mRelayPort = ((GetRelayServerResponse) protocol).getServerPort();
             mRelayHost = ((GetRelayServerResponse) protocol).getServerHost();
             
             Log.d("debug", "ip: " + mRelayHost + " port: " + mRelayPort);
    
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } 
    }
	
	/**
     * TLS connection is established with relay server here. 
     * 
     * @param host TLS server address
     * @param port TLS server port
     * @return True if the socket is created and the handshake is received. False otherwise.
     */
    private boolean tlsSocketCreate(String host, int port)
    {
    	boolean socket_created = false;
        try
        {
             // Kept in the field because sessionRequest, msgWrite, msgRead and
             // CloseSessionAsncTask all use this same socket.
             mTLSSocket = (SSLSocket) mSSLSocketFactory.createSocket(host, port);
             
             /* Receive handshake header */
             InputStream response = mTLSSocket.getInputStream();
             M2MLTCtrlProtocolBase protocol = readProtocol(response);
             
             // Only a handshake frame of type 1 counts as success; any other type or a failed read
             // falls through to the finally block.
             socket_created = protocol != null && protocol.getType() == 1;
             
        } catch (UnknownHostException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            // On failure the socket is closed and cleared, so later calls see it as invalid
            // instead of half set up.
            if (!socket_created && mTLSSocket != null)
            {
                try
                {
                    mTLSSocket.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                mTLSSocket = null;
            }
        }
        
        return socket_created;
    }
    
    /**
     * Reads one frame: a 4-byte header that the factory maps to a protocol object, a 4-byte data
     * length, then that many data bytes. Returns null for an unknown header or any IOException,
     * including a read timeout.
     */
    private M2MLTCtrlProtocolBase readProtocol(InputStream response)
    {
        M2MLTCtrlProtocolBase protocol = null;
        
        if (response != null)
        {
            try
            {
                /* 4-byte header, then 4-byte data length, then the data */
                byte[] buffer = new byte[4];
                response.read(buffer);
                protocol = M2MLTCtrlProtocolFactory.createProtocol(buffer);
                
                if (protocol == null)
                    Log.e(TAG, "receive unknown protocol");
                else
                {
                    response.read(buffer);
                    protocol.setDataLength(buffer);
                
                    // A length of 0 marks a header-only frame, so no data is read or set.
                    if (protocol.getDataLength() != 0)
                    {
                
                        buffer = readData(response, protocol.getDataLength());
                        protocol.setData(buffer);
                    }
                } 
            } catch (IOException e)
            {
                e.printStackTrace();
                protocol = null;
            }
        }
        
        return protocol;
    }
    
    /**
     * Reads exactly length bytes, looping because read may return fewer than asked. For length
     * 2500 the buffer holds 1024 bytes, and full reads take 1024, 1024 and 452. Length 0 returns
     * an empty array; a negative length or an early end of stream throws.
     */
    private static byte[] readData(InputStream in, int length) throws IOException
    {
        if (length < 0)
            throw new IOException("invalid data length: " + length);
        
        // Caps the buffer at 1024 bytes so a large declared length is not allocated in one piece
        // before any data arrives.
        byte[] chunk = new byte[Math.min(length, 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new IOException("unexpected end of stream");
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Sends the session ID and key in a type-106 frame and returns the SessionResponse feedback
     * code. Returns -1 if the socket is invalid, the reply could not be read, or an IOException
     * occurred. Any code other than 0 closes and clears the socket.
     */
    private int sessionRequest()
    {
        int fb_code = -1;
        M2MLTCtrlProtocolBase protocol;
        
        if (mTLSSocket != null && !mTLSSocket.isClosed())
        {
            try
            {
                protocol = M2MLTCtrlProtocolFactory.createProtocol(106);
                ((SessionRequest) protocol).setSessionId(mSessionID);
                ((SessionRequest) protocol).setSessionKey(mSessionKey);
                
                byte[] req = protocol.getBytes();
                
                OutputStream request = mTLSSocket.getOutputStream();
                request.write(req);
    
                InputStream response = mTLSSocket.getInputStream();
                protocol = readProtocol(response);
                
                if (protocol != null)
                    fb_code = ((SessionResponse) protocol).getFeedbackCode();
            } catch (IOException e)
            {
                e.printStackTrace();
            } finally
            {
                // The socket stays open only on code 0, which RequestSessionAsncTask treats as a
                // started session.
                if (fb_code != 0)
                {
                    try
                    {
                        mTLSSocket.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    mTLSSocket = null;
                }
            }
        } else
            Log.e(TAG, "invalid socket.");

        return fb_code;
    }
	
    /** 
     * Encrypts the command using the shared key. Returns null if there
     * is any error.
     */
    private byte[] encryptMessage(int type, byte[] data)
    {
        // Data is cut or zero-padded to 12 bytes; 2 bytes of data leave bytes 2 to 11 as zero.
        byte[] tmpdata = new byte[12];
        
        if (data.length >= tmpdata.length) {
            for (int i = 0; i< tmpdata.length; i++)
                tmpdata[i] = (byte)(data[i] & 0xff);
        }
        else if (data.length < tmpdata.length) {
            for (int i = 0; i< data.length; i++)
                tmpdata[i] = (byte)(data[i] & 0xff);
        }
        
        // The plaintext is 16 bytes: counter in bytes 0-1, type in bytes 2-3, data in bytes 4-15.
        byte plaintext[] = new byte[tmpdata.length + MSG_TYPE_LEN + 3];
        
        int typeOffSet = 2;
        // The type is stored little-endian.
        plaintext[typeOffSet++] = (byte)(type & 0xff);
        plaintext[typeOffSet++] = (byte)((type >> 8) & 0xff);

        for (int i = 0; i < tmpdata.length; i++)
            plaintext[i + 4] = tmpdata[i];
        
        // mLastMsgCounter equals mMsgCounter here, so bytes 0 and 1 are the low and high bytes of
        // the same counter; counter 258 gives 0x02, then 0x01.
        mMsgCounter++;
        mLastMsgCounter = mMsgCounter;
        
        int counterOffSet = 0;
        plaintext[counterOffSet++] = (byte)(mMsgCounter & 0xff);
        plaintext[counterOffSet++] = (byte)((mLastMsgCounter >> 8) & 0xff);

        Log.d(TAG, "send plaintext： = " + M2MStringUtils.byteArrayToHexString(plaintext));

        /* Encrypt the message */
        byte[] ciphertext = M2MBLEMessage.getInstance().encryptMessage(plaintext, mNonce, getLock().getLTK());
        Log.d(TAG, "send ciphertext: " +  M2MStringUtils.byteArrayToHexString(ciphertext));
        
        /* Concatenate the message and calculated mac */
        byte[] mac = M2MBLEMessage.getInstance().calculateMac(ciphertext, mNonce, getLock().getLTK());
        // A null MAC aborts the message, and writeSecureCmd then disconnects.
        if (mac == null)
        {
            Log.e(TAG, "Unable to calculate message MAC!");
            return null;
        } else
        {
            // The result is ciphertext followed by MAC, the same order that incoming 20-byte
            // messages are split by.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                outputStream.write(ciphertext);
                outputStream.write(mac);
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, "Unable to concatenate ciphertext and MAC!");
                return null;
            }
            return outputStream.toByteArray();
        }   
    }
    
    /** 
     * Decrypts the message returned from Central Lock using the pairing
     * key. Returns null if there is any error. Also returns null if
     * the message counter is invalid
     */
    private byte[] validateAndDecryptMessageIn(byte[] ciphertext)
    {
    	Log.d(TAG, "return ciphertext = " +  M2MStringUtils.byteArrayToHexString(ciphertext));
    	
        // Only 20-byte messages are accepted: bytes 0-15 are ciphertext and bytes 16-19 are the
        // MAC.
        if (ciphertext.length != 20)
        {
            Log.d(TAG, "Data invalid!");
            return null;
        } else
        {
            byte[] mac = Arrays.copyOfRange(ciphertext, 16, 20);
            byte[] bs = Arrays.copyOfRange(ciphertext, 0, 16);
            // The MAC is checked before decrypting, so an altered message is dropped without being
            // decrypted.
            boolean macValid = M2MBLEMessage.getInstance().validateMac(bs, mac, mNonce, getLock().getLTK());
            if (!macValid)
            {
                Log.d(TAG, "MAC invalid!");
                return null;
            } else
            {
                byte[] plaintext = M2MBLEMessage.getInstance().decryptMessage(bs, mNonce, getLock().getLTK());
                // The counter is little-endian in bytes 0-1; 0x05, 0x00 gives 5.
                int msgCounter = (plaintext[0] & 0xff) + ((plaintext[1] & 0xff) << 8);
                // The value 0xFFFF is rejected outright.
                if (msgCounter == 0xFFFF)
                {
                    Log.d(TAG, "MAC invalid! Message counter: " + msgCounter);
                    return null;
                } else
                    // Accept only counters greater than the last one, drop the message otherwise
                    if (msgCounter > mMsgCounter)
                    {
                        Log.d(TAG, String.format("Message counter %d > %d, valid, updating my remoteMsgCounter",
                                new Object[] {msgCounter, mMsgCounter}));
                        // Raising the shared counter keeps both directions increasing. After
                        // sending counter 3, a reply with 4 is accepted and the next command
                        // carries 5; a repeated reply with 4 is then dropped.
                        mMsgCounter = msgCounter;
                        Log.d(TAG, "return plaintext:" +  M2MStringUtils.byteArrayToHexString(plaintext));
                        return plaintext;
                    } else
                    {
                        Log.d(TAG, String.format("Message counter %d > %d, invalid, possible replay attack?",
                                new Object[] {msgCounter, mMsgCounter}));
                        return null;
                    }
            }
        }
    }
	
	/**
	 * Wraps data in a frame of the given protocol type and writes it under the socket mutex.
	 * Returns false if the socket is missing or closed, or if the write fails.
	 */
	private boolean msgWrite(int protocol_type, byte[] data)
	{
        boolean msg_written = true;
		// Held so a write never interleaves with msgRead parsing a frame on the same socket; the
		// reader can hold it for up to about 500 ms per poll.
		M2MSocketMutex.lock();
		if (mTLSSocket != null && !mTLSSocket.isClosed())
		{
            M2MLTCtrlProtocolBase protocol;
            protocol = M2MLTCtrlProtocolFactory.createProtocol(protocol_type);
            protocol.setData(data);
            byte[] req;
            req = protocol.getBytes();
            
            try
            {
	            OutputStream request = mTLSSocket.getOutputStream();
	            request.write(req); 
            } catch (IOException e)
            {
            	msg_written = false;
                e.printStackTrace();
            }
        }
        else {
        	msg_written = false;
        	Log.e(TAG, "invalid socket.");
        }
		M2MSocketMutex.unlock();

        // The 15-second timeout is armed only after a successful write, and outside the mutex.
        if (msg_written) {
	        Log.d(TAG, "send message");
			mSendCmdTimer.postDelayed(mSendCmdTimeoutCallback, 15000);
        }
        else
        	Log.w(TAG, "failed to send message");
		
		return msg_written;
	}
	
	/**
	 * Polls the relay socket for one frame; the worker calls it again and again.
	 */
	private void msgRead()
	{
		M2MSocketMutex.lock();
		if (mTLSSocket != null && !mTLSSocket.isClosed())
		{
			try
			{
				// The 500 ms timeout keeps each poll short, so the mutex is freed often enough for
				// writes; a timeout surfaces as an IOException.
				mTLSSocket.setSoTimeout(500);
				InputStream response = mTLSSocket.getInputStream();
				M2MLTCtrlProtocolBase protocol = readProtocol(response);
	            
	            if (protocol != null) {
		            
		            switch (protocol.getType())
		            {
		            /* Relayed BLE message */
		            case 109:
		            	// A reply arrived, so the pending command timeout is cancelled before the
		            	// payload goes to the handler.
		            	mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
		            	Message msg = new Message();
		            	msg.what = 109;
		            	msg.obj = ((RelayMessage) protocol).getBleCmd();
		            	// Decryption and callbacks run on the handler's looper thread, not on the
		            	// worker.
		            	mSocketReadHandler.sendMessage(msg);
		            	
			            break;
			            
		            /* Session closed by the server */
		            case 124:
		            	// No timeout cancel is needed here, because the handler calls
		            	// lockDisconnect, which removes it.
		            	mSocketReadHandler.sendEmptyMessage(124);
		            	break;
		            	
		            /* Log list */
		            case 127:
		                mSendCmdTimer.removeCallbacks(mSendCmdTimeoutCallback);
                        // The whole cache is replaced rather than appended to, so entries added
                        // before this frame are discarded.
                        mLogCache = ((LogReadResponse)protocol).getLogList(
                        		mILock.getLogSize(), mILock.getType(), mStartLogId);	                        
                        mSocketReadHandler.sendEmptyMessage(127);

                        break;

				    default:
				    	Log.d("debug", "receive unkown message: " + protocol.getType());
				    }
	            }
			} catch (IOException e)
            {
                /* Read timed out or failed; retried on the next run */
            }
		} else
			Log.e(TAG, "invalid socket.");
		M2MSocketMutex.unlock();
	}
	
	/**
	 * Receives frames that msgRead decoded on the worker thread and acts on them on its own looper
	 * thread; it holds the controller weakly.
	 */
	static class SocketReadHandler extends Handler
    {
    	WeakReference<M2MRemoteController> mRef;
    	SocketReadHandler(M2MRemoteController controller)
    	{
    		mRef = new WeakReference<M2MRemoteController>(controller);
    	}
    	
    	@Override
    	public void handleMessage(Message msg)
    	{
    		M2MRemoteController controller = mRef.get();
    		if (controller != null)
    		{
				// A session closed by the server is reported through the same callback as a
				// command timeout.
				if (124 == msg.what)
				{
					controller.lockDisconnect();
					if (controller.mCallback != null)
						controller.mCallback.onRemoteSessionTimeout();	
				}
				else if (109 == msg.what)
				{
					byte[] ble_data = (byte[])msg.obj;	    	            
		            
		            controller.handleStatusMessage(ble_data);
				}
				else if (127 == msg.what)
				{
					if (controller.mCallback != null)
                        controller.mCallback.onLogRead(controller.mLogCache);
					else
					    Log.w(TAG, "Callback is null");
				}
    		}
    			
    	}
    }
	

	/**
	 * Validates and decrypts one relayed 20-byte message, then dispatches on the 16-bit type in
	 * plaintext bytes 2-3; payloads start at byte 4. Each handled type marks the current command
	 * as answered through setCmdGetFeedback.
	 */
	protected void handleStatusMessage(byte[] data)
	{
		byte[] plaintext = validateAndDecryptMessageIn(data);
		if (plaintext == null)
		{
			// Any failed length, MAC or counter check ends the session.
			lockDisconnect();
			mCallback.onCommunicationError(CommError.BLE_MSG_INCORRECT);
			return;
		}

		int msgType = plaintext[2] + (plaintext[3] << 8);
		Log.d(TAG, "Remote Message Type : " + msgType);
		
		switch (msgType)
		{
		/* Lock status */
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			mCmdMgr.setCmdGetFeedback(true);
			
			// parseStatus gets the whole plaintext, including the counter and type bytes.
			getLock().parseStatus(plaintext);
			if (getLock().isStatusValid() && mCallback != null)
				mCallback.onLockStateChanged();
			
			break;
		
		/* New mKey issued */
		case 15:
		{
		    mCmdMgr.setCmdGetFeedback(true);
		    
            int mkey_id = plaintext[4] & 0xFF;
            
            Log.d(TAG,"plaintext = " +  M2MStringUtils.byteArrayToHexString(plaintext));
            
            // An ID of 0xFF signals that no mKey slot is available.
            if (mkey_id == 0xff)
            {
            	if (mCallback != null)
                    mCallback.onMKeyError(mKeyError.MKEY_OUT_OF_USE);
            }
			else {
	            // The 16-byte input is the 12 bytes saved from the type-14 message followed by
	            // plaintext bytes 5-8; it is then derived with the LTK and reported as hex.
	            byte[] ltk = new byte[SESSION_KEY_LEN];
				for (int i = 0; i < BLE_CMD_DATA_LEN; i++)
					ltk[i] = mPartNonce[i];
	           
				/* Add the mKey issue counter to key */
				for (int i = 0; i < 4; i++)
					ltk[i + BLE_CMD_DATA_LEN] = plaintext[i + 5];
				
	            /* Derive the new mKey from the shared LTK */	
	            ltk = M2MBLEMessage.getInstance().deriveNewMKey(ltk, getLock().getLTK());

	            if (mCallback != null)
	                mCallback.onMKeyReceived(mkey_id, M2MStringUtils.byteArrayToHexString(ltk));
            }
            
            break;
		}
            
		/* mKey reclaimed */
		case 16:
		{
		    mCmdMgr.setCmdGetFeedback(true);
		    
		    int mkey_id = plaintext[4] & 0xff;
		    Log.d(TAG, "mKey Delete success mKey_ID:" + mkey_id);
		    
		    if (mCallback != null)
		        mCallback.onMKeyReclaimed(mkey_id);
		    
		    break;
		}
            
        case RECV_MSG_MKEY_ADD_LTK:
			mCmdMgr.setCmdGetFeedback(true);
			
            // Saves plaintext bytes 4-15 for the type-15 message that follows.
            mPartNonce = new byte[BLE_CMD_DATA_LEN];
			
			for (int i = 0; i < BLE_CMD_DATA_LEN; i++) {
				mPartNonce[i] = plaintext[i + 4];
			}
			
			break;
			
		/* Log entry */
		case 8:
		    mCmdMgr.setCmdGetFeedback(true);
		    
		    // Entry bytes start at plaintext offset 4, so a log size above 12 would index past the
		    // 16-byte plaintext.
		    byte[] log = new byte[mILock.getLogSize()];
            
            for (int i = 0; i < mILock.getLogSize(); i++) 
                log[i] = plaintext[i + 4];
		    
		    Log.d("debug", "get log response");
            M2MLog slog = new M2MLog(log, mILock.getType());
            
            // Entries at or below the start ID are not cached.
            if (slog.mLogId > mStartLogId)
            	mLogCache.add(slog);
            Log.d("debug", "log id: " + slog.mLogId);
            
            // Keeps requesting while the counter allows and this entry is more than one above the
            // start ID; with start 10, an entry with ID 12 requests the next one and ID 11 ends
            // the read.
            if (mLogCounter > 1 && slog.mLogId > mStartLogId+1)
            {
                bleLogRead(--mLogCounter);
            }
            else if (!mLogReadTerminated)
            {
                // The read finished before it was terminated, so the timer is stopped and the
                // entries are sorted before being reported.
                stopReadLogTimer();
                
                Collections.sort(mLogCache, new LogComparator());
				
                if (mCallback != null)
                    mCallback.onLogRead(mLogCache);
                else 
                    Log.w(TAG, "Callback is null");
            } else
            {
                // When the read was already marked terminated, the collected entries are not
                // reported and a timeout is signalled instead.
                if (mCallback != null)
                    mCallback.onLogReadTimeout();
                else
                    Log.w(TAG, "Callback is null");
            }
            break;
            
		/* Admin password change result */
		case 18:
		    mCmdMgr.setCmdGetFeedback(true);
		    
		    int modifyResult = plaintext[4] & 0xff;
		    Log.d(TAG, "modify new pwd result: " + modifyResult);
		    // Result 0 means success; the session is closed before the callback is told.
		    if (0 == modifyResult) {
	            /* Disconnect from Central Lock */
		    	lockDisconnect();
            
	            if (mCallback != null)
	                mCallback.onAdminPasswdModified();
	            else
	                Log.w(TAG, "Callback is null");
		    }
			else 
				if (mCallback != null)
					mCallback.onMKeyError(mKeyError.MKEY_FAILED_TO_CHANGE_PASSWD);
	            else
	                Log.w(TAG, "Callback is null");
            
            break;

		/* Unpaired sKey ROM ID */
		case 10:
		    mCmdMgr.setCmdGetFeedback(true);
		    
		    String skeyRomIdStr = null;
			// The 8 ROM ID bytes start at plaintext offset 4 and are reported as a hex string.
			byte[] skeyRomId = new byte[REMOTE_IKEY_ROMID_BYTES];

			for (int i = 0; i < REMOTE_IKEY_ROMID_BYTES; i++)
			    skeyRomId[i] = plaintext[4 + i];
			
			skeyRomIdStr = M2MStringUtils.byteArrayToHexString(skeyRomId);

			if (mCallback != null)
			    mCallback.onSKeyUnpaired(skeyRomIdStr);
			break;
		}
	}

	/**
	 * Writes one frame in the background and, if it was written, starts the polling worker unless
	 * it is already running, so reading begins only after something was sent.
	 */
	private class SendMsgAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
	    private byte[] mData = null;
        private int mProtocolType = 0;
        
	    public SendMsgAsyncTask(int protocol_type, byte[] data)
        {
	        mData = data;
	        mProtocolType = protocol_type;
        }
	    
		@Override
		protected Boolean doInBackground(Void... params)
		{
		    return msgWrite(mProtocolType, mData);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
		    if (result && !mSocketReader.isRunning()) {
                mSocketReader.setJob(new M2MAsyncWorkerContinuousJob() {
                    @Override
                    public void doWork()
                    {
                        msgRead();
                    }
                });
                mSocketReader.start();
		    }
		}
	}
	
	/**
	 * Runs the connect sequence in the background: relay lookup, TLS handshake, then session
	 * request. Only result 0 sets mSessionStarted; any other value, including -1 when the
	 * handshake fails, reports UNKNOWN_ERROR.
	 */
	private class RequestSessionAsncTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            int result = -1;
            
            getRelayServer(ServerConfig.LOCK_CENTER_HOST, ServerConfig.LOCK_CENTER_PORT);
            
            if (tlsSocketCreate(mRelayHost, mRelayPort))
            {
                Log.d(TAG, "request session");
                result = sessionRequest();
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                Log.d(TAG, "session connected.");
                
                mSessionStarted = true;
                mLockConnecting = false;
                // Command tracking restarts for the new session.
                mCmdMgr.initCmdStatus();
                mCallback.onLockConnected(ConnState.CONN_OK);
            } else
            {
                Log.d(TAG, "failed to connect to session, error " + result);
                mLockConnecting = false;
                mCallback.onLockConnected(ConnState.UNKNOWN_ERROR);
            }
        }
    }
	
	/**
	 * Closes the socket under the mutex so it cannot close in the middle of a read or write; the
	 * field is cleared afterwards on the UI thread.
	 */
	private class CloseSessionAsncTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			M2MSocketMutex.lock();
	        if (mTLSSocket != null)
	        {
	            try
	            {
	                mTLSSocket.close();
	            } catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	        }
	        M2MSocketMutex.unlock();
	        
	        return null;
		}
		
        @Override
        protected void onPostExecute(Void result)
        {
            // Cleared after the close so msgWrite and msgRead report an invalid socket.
            mTLSSocket = null;
        }
	} 
}
