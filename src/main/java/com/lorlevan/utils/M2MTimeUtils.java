/*
 * Static time helpers that share no state. getInternetTime asks an NTP server for the time in
 * whole seconds. unixTime2BleData packs a seconds value into a 12-byte buffer. The time zone
 * methods report the default zone and its raw offset in whole hours.
 */
package com.lorlevan.utils;

import java.net.InetAddress;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class M2MTimeUtils {
	private static final int NTP_TIMEOUT = 1500;
	
	/*获取网络时间（秒）*/
	public static long getInternetTime(String url) {
		// A null or empty host yields 0, the same value returned when the lookup or query throws.
		if (url == null || url.isEmpty()) {
			return 0;
		}
        NTPUDPClient timeClient = null;
        long returnTime = 0;
 
        try {
        	timeClient = new NTPUDPClient();
            // Set timeout
        	timeClient.setDefaultTimeout(NTP_TIMEOUT);
 
            InetAddress inetAddress = InetAddress.getByName(url);
            // The port comes from the system property lorlevan.ntp.port and defaults to 123; the
            // 1500 ms default timeout set above bounds the wait.
            TimeInfo timeInfo = timeClient.getTime(inetAddress, Integer.getInteger("lorlevan.ntp.port", 123));
            long returnTimeMillisecond = timeInfo.getReturnTime();   //毫秒
            Date time = new Date(returnTimeMillisecond);
            // Integer division cuts milliseconds to whole seconds, e.g. 1700000000999 ms gives
            // 1700000000.
            returnTime = time.getTime() / 1000;
            return returnTime;
        } catch (Exception e) {
            e.printStackTrace();
            return returnTime;
        } finally {
        	// The client is closed on the normal path and after an exception alike.
        	if(timeClient != null){
        		timeClient.close();
        	}
        }
	}

	public static byte[] unixTime2BleData(long unix_time) {
		int unix_time_len = 8; // 4 bytes unix time, followed by 8 zero bytes
		byte[] network_time = M2MStringUtils.hexStringToByteArray(Long.toHexString(unix_time)
				+ "0000000000000000");

		// Adjust BIG_Endian to little_endian:
		byte[] data_RTC_buffer = new byte[unix_time_len + 4];
		// Only the first four bytes from the helper are copied, in reverse: slot 0 gets byte 3 and
		// slot 3 gets byte 0. Slots 4 to 11 stay zero because new Java arrays start zero-filled.
		for (int i = 0; i < unix_time_len / 2; i++) {
			data_RTC_buffer[i] = network_time[unix_time_len / 2 - 1 - i];
		}
		return data_RTC_buffer;
	}
	
	public static TimeZone getDefaultTimeZone(){
		return TimeZone.getDefault();
	}
	
	public static long getTimeZoneOffset(TimeZone tz){
		int mGMTOffset = tz.getRawOffset();
		// TimeUnit conversion truncates, so a +5:30 zone (19800000 ms) gives 5; the raw offset
		// leaves out daylight saving.
		return TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
	}
}
