// Stand-in for the public NTP servers the app asks for the time (ntp.sjtu.edu.cn, time-a.nist.gov,
// time-nw.nist.gov in M2MTimeManager and GetNetTime), which can't be reached here. It answers NTP
// requests in server mode on a loopback UDP port with this machine's clock.
package com.lorlevan.stub.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * Answers each client-mode NTP request from the local clock; unlike public NTP servers, whose
 * reference time is when their clock was last set or corrected, this stub sends each request's own
 * receive time as the reference time.
 */
public final class NtpStandIn implements Runnable {
	private final DatagramSocket mSocket;

	private NtpStandIn() throws IOException {
		mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/** Opens a free loopback UDP port and answers on a daemon thread. */
	static NtpStandIn start() throws IOException {
		NtpStandIn ntp = new NtpStandIn();
		Thread t = new Thread(ntp, "ntp-stand-in");
		t.setDaemon(true);
		t.start();
		return ntp;
	}

	int port() {
		return mSocket.getLocalPort();
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		while (!mSocket.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				mSocket.receive(in);
				TimeStamp received = TimeStamp.getCurrentTime();
				if (in.getLength() < 48) {
					continue;
				}
				NtpV3Impl request = new NtpV3Impl();
				request.setDatagramPacket(in);
				if (request.getMode() != NtpV3Packet.MODE_CLIENT) {
					continue;
				}
				NtpV3Impl reply = new NtpV3Impl();
				reply.setLeapIndicator(NtpV3Packet.LI_NO_WARNING);
				reply.setVersion(request.getVersion());
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setStratum(1);
				reply.setPoll(request.getPoll());
				reply.setPrecision(-20);
				reply.setReferenceId(0x4C4F434C); // "LOCL": the local clock
				reply.setReferenceTime(received);
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(received);
				reply.setTransmitTime(TimeStamp.getCurrentTime());
				DatagramPacket out = reply.getDatagramPacket();
				out.setAddress(in.getAddress());
				out.setPort(in.getPort());
				mSocket.send(out);
			} catch (IOException e) {
				if (!mSocket.isClosed()) {
					System.out.println("[ntp-stand-in] " + e);
				}
			}
		}
	}
}
