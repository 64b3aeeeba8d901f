/*
 * Formats elapsed milliseconds as HH:MM:SS.mmm.
 */
package com.dalretra.gsc.teleporter.jTeleporter1.utils;

public class TimeFormatter {
	public static String formatTime(long elapsed) {
		
		StringBuffer strBuilder = new StringBuffer();
		// For 3723456: 1 hour, remainder 123456 gives 2 minutes, 3456 gives 3 seconds and 456
		// millis, so "01:02:03.456".
		int hour = (int) (elapsed / (60 * 60 * 1000));
		// Hours do not wrap at 24 and widen past two digits, so 90000000 gives "25".
		String hours = String.format("%02d", hour);
		elapsed = elapsed % (60 * 60 * 1000);
		int minute = (int) (elapsed / (60 * 1000));
		String minutes = String.format("%02d", minute);
		elapsed = elapsed % (60 * 1000);
		int second = (int) (elapsed / (1000));
		String seconds = String.format("%02d", second);
		elapsed = elapsed % (1000);
		String millis = String.format("%03d", elapsed);
		strBuilder.append(hours);
		strBuilder.append(":");
		strBuilder.append(minutes);
		strBuilder.append(":");
		strBuilder.append(seconds);
		strBuilder.append(".");
		strBuilder.append(millis);
		return strBuilder.toString();
	}
}
