/*
 * Stand-in for the relay lock centre that com.norrira.ltcontrol.M2MRemoteController talks to over TLS
 * (ServerConfig's host and port), which can't be had here. Two TLS servers on loopback, with a key pair
 * and a self-signed certificate made at start: the lock centre greets (Start) and hands out the relay
 * (GetRelayServerResponse); the relay greets, opens a session booked with book() (SessionRequest, answered
 * by SessionResponse: 0 open, 1 no such session, 2 lock not online), forwards each RelayMessage to the
 * simulated lock of the lock stand-in (SimulatedLock) and the lock's frames back, answers LogReadRequest
 * from the log the lock uploads (LogReadResponse, newest first), and ends the session (ConnTimeout) when
 * the lock drops the link. start() sets lorlevan.relay.host/port (ServerConfig) and lorlevan.tls.cert
 * (the certificate, trusted by the app's M2MTLSContext).
 */
package com.lorlevan.stub.relay;

import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolBase;
import com.norrira.ltcontrol.protocol.M2MLTCtrlProtocolFactory;
import com.norrira.stcontrol.M2MLog;
import com.norrira.stcontrol.SimulatedLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayLockCentre {
	/** What the app server hands the phone for a booked session: id and 16-character key. */
	public static final class Session {
		public final int id;
		public final String key;

		Session(int id, String key) {
			this.id = id;
			this.key = key;
		}
	}

	private static final class Booking {
		final String lock;
		final int keyId;
		final byte[] nonce;
		final String key;

		Booking(String lock, int keyId, byte[] nonce, String key) {
			this.lock = lock;
			this.keyId = keyId;
			this.nonce = nonce;
			this.key = key;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<Integer, Booking> BOOKINGS = new ConcurrentHashMap<Integer, Booking>();
	private static ServerSocket sCentre;
	private static ServerSocket sRelay;

	/** Starts both servers once per class loader and sets the properties; returns the lock centre's port. */
	public static synchronized int start() {
		if (sCentre == null) {
			try {
				KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
				gen.initialize(256);
				KeyPair pair = gen.generateKeyPair();
				byte[] der = selfSigned(pair);
				Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
				char[] pw = Long.toHexString(RANDOM.nextLong()).toCharArray();
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null);
				ks.setKeyEntry("relay", pair.getPrivate(), pw, new Certificate[] {cert});
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pw);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, RANDOM);
				InetAddress lo = InetAddress.getByName("127.0.0.1");
				sRelay = ssl.getServerSocketFactory().createServerSocket(0, 50, lo);
				sCentre = ssl.getServerSocketFactory().createServerSocket(0, 50, lo);
				accept(sRelay);
				accept(sCentre);
				System.setProperty("lorlevan.tls.cert", "-----BEGIN CERTIFICATE-----\n"
						+ Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n");
			} catch (Exception e) {
				throw new IllegalStateException("relay stand-in did not start", e);
			}
			System.setProperty("lorlevan.relay.host", "127.0.0.1");
			System.setProperty("lorlevan.relay.port", String.valueOf(sCentre.getLocalPort()));
		}
		return sCentre.getLocalPort();
	}

	/**
	 * Books a session with a lock for the phone holding key keyId (1 admin, 2..21 an mKey) and the
	 * session nonce it made (M2MRemoteController.getNonce), as the app server does for the lock centre.
	 */
	public static Session book(String lockAddress, int keyId, byte[] nonce) {
		StringBuilder key = new StringBuilder();
		while (key.length() < 16)
			key.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
		int id = RANDOM.nextInt(Integer.MAX_VALUE - 1) + 1;
		BOOKINGS.put(id, new Booking(lockAddress, keyId, nonce.clone(), key.toString()));
		return new Session(id, key.toString());
	}

	private static void accept(final ServerSocket server) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = server.accept();
						Thread c = new Thread(new Runnable() {
							public void run() {
								new Connection(s).serve();
							}
						}, "relay-stand-in-conn");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "relay-stand-in");
		t.setDaemon(true);
		t.start();
	}

	/** One phone connection: to the lock centre (balance) or to the relay (a session). */
	private static final class Connection implements SimulatedLock.Link {
		private final Socket mSocket;
		private volatile SimulatedLock mLock;

		Connection(Socket socket) {
			mSocket = socket;
		}

		void serve() {
			try {
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				send(M2MLTCtrlProtocolFactory.START, le(System.currentTimeMillis() / 1000, 4));
				while (true) {
					int type = (int) readLe(in);
					byte[] data = new byte[(int) readLe(in)];
					in.readFully(data);
					switch (type) {
					case M2MLTCtrlProtocolFactory.RELAYBALANCE_REQUEST: {
						byte[] ip = sRelay.getInetAddress().getAddress();
						byte[] port = le(sRelay.getLocalPort(), 2);
						send(M2MLTCtrlProtocolFactory.RELAYBALANCE_RESPONSE, new byte[] {ip[3], ip[2], ip[1], ip[0], port[0], port[1]});
						break;
					}
					case M2MLTCtrlProtocolFactory.SESSION_REQUEST:
						send(M2MLTCtrlProtocolFactory.SESSION_RESPONSE, new byte[] {(byte) openSession(data)});
						break;
					case M2MLTCtrlProtocolFactory.MESSAGE_RELAY: {
						SimulatedLock lock = mLock;
						if (lock != null)
							lock.receive(data);
						break;
					}
					case M2MLTCtrlProtocolFactory.LOG_READ_REQUEST: {
						SimulatedLock lock = mLock;
						List<byte[]> records = lock == null ? Collections.<byte[]>emptyList() : lock.uploadLog();
						int n = Math.min(records.size(), data.length < 2 ? 0 : (data[0] & 0xff) | ((data[1] & 0xff) << 8));
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						out.write(le(n, 2));
						for (int i = 0; i < n; i++)
							out.write(records.get(i), 0, M2MLog.LOG_SIZE);
						send(M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE, out.toByteArray());
						break;
					}
					default:
						System.out.println("relay stand-in: unknown message type " + type);
					}
				}
			} catch (IOException e) {
				// the phone closed the connection
			} finally {
				SimulatedLock lock = mLock;
				mLock = null;
				if (lock != null)
					lock.close();
				try {
					mSocket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		private int openSession(byte[] req) {
			if (req.length != 20 || mLock != null)
				return 1;
			Booking b = BOOKINGS.remove((int) readLe(req, 0));
			if (b == null || !b.key.equals(new String(req, 4, 16, StandardCharsets.US_ASCII)))
				return 1;
			SimulatedLock lock = SimulatedLock.find(b.lock);
			if (lock == null)
				return 2;
			mLock = lock;
			lock.open(b.nonce, b.keyId, this);
			return 0;
		}

		public void onFrame(byte[] frame) {
			send(M2MLTCtrlProtocolFactory.MESSAGE_RELAY, frame);
		}

		public void onDropped(int reason) {
			mLock = null;
			send(M2MLTCtrlProtocolFactory.APP_TIMEOUT, new byte[0]);
		}

		/** One frame in one write (one TLS record), through the protocol classes. */
		private synchronized void send(int type, byte[] data) {
			M2MLTCtrlProtocolBase msg = M2MLTCtrlProtocolFactory.createProtocol(type);
			msg.setData(data);
			try {
				OutputStream out = mSocket.getOutputStream();
				out.write(msg.getBytes());
				out.flush();
			} catch (IOException e) {
				// the phone is gone; the reading side ends the connection
			}
		}
	}

	private static long readLe(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return readLe(b, 0);
	}

	private static long readLe(byte[] b, int off) {
		return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
	}

	private static byte[] le(long v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	/** A self-signed X.509 v3 certificate (DER) for CN=relay stand-in, valid for a day, signed with SHA256withECDSA. */
	private static byte[] selfSigned(KeyPair pair) throws Exception {
		byte[] alg = der(0x30, new byte[] {0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02});
		byte[] name = der(0x30, der(0x31, der(0x30, new byte[] {0x06, 0x03, 0x55, 0x04, 0x03},
				der(0x0c, "relay stand-in".getBytes(StandardCharsets.US_ASCII)))));
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 3600000L)).getBytes(StandardCharsets.US_ASCII)),
				der(0x17, utc.format(new Date(now + 86400000L)).getBytes(StandardCharsets.US_ASCII)));
		byte[] serial = new byte[8];
		RANDOM.nextBytes(serial);
		serial[0] &= 0x7f;
		byte[] tbs = der(0x30, new byte[] {(byte) 0xa0, 0x03, 0x02, 0x01, 0x02}, der(0x02, serial), alg, name, validity, name,
				pair.getPublic().getEncoded());
		Signature sig = Signature.getInstance("SHA256withECDSA");
		sig.initSign(pair.getPrivate());
		sig.update(tbs);
		byte[] s = sig.sign();
		byte[] bits = Arrays.copyOf(new byte[1], 1 + s.length);
		System.arraycopy(s, 0, bits, 1, s.length);
		return der(0x30, tbs, alg, der(0x03, bits));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] p : parts)
			body.write(p, 0, p.length);
		int n = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		if (n >= 256) {
			out.write(0x82);
			out.write(n >> 8);
		} else if (n >= 128) {
			out.write(0x81);
		}
		out.write(n);
		out.write(body.toByteArray(), 0, n);
		return out.toByteArray();
	}
}
