/*
 * Reports device memory in megabytes rounded to one decimal, taken either from
 * ActivityManager.MemoryInfo or by parsing the kB values on the MemTotal and MemFree lines of
 * /proc/meminfo. The file-based methods return -1 when the line is missing or the file cannot be
 * read.
 */
package com.obvifen.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.util.Log;

import com.obvifen.ui.component.BaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtil {
	public static final String TAG = "MemoryUtil";
	public final static String PROC_MEMINFO_PATH = "/proc/meminfo";
	
	public static double getTotalMemory() {   
		ActivityManager am = (ActivityManager) BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memoryInfo = new MemoryInfo();           
		am.getMemoryInfo(memoryInfo);
		
		// totalMem is in bytes, and two divisions by 1024 give MB, so 2147483648 bytes yields
		// 2048.0.
		double totalMemory = memoryInfo.totalMem;  
		totalMemory /= 1024.0;
		totalMemory /=1024.0;
		// Formatting with one decimal and US symbols, then parsing back, rounds to 0.1 MB and
		// keeps a dot separator that parseDouble accepts in any locale.
		DecimalFormat df = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));   
		totalMemory = Double.parseDouble(df.format(totalMemory));
		Log.i(TAG, "total="+totalMemory);
		return totalMemory;   
	}

	public static double getAvailableMemory() { 
		ActivityManager am = (ActivityManager) BaseApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memoryInfo = new MemoryInfo();           
		am.getMemoryInfo(memoryInfo);
		
		// The integer division happens before conversion to double, so the fraction is dropped:
		// 1600000000 bytes gives 1525, not 1525.9.
		double availableMemory = memoryInfo.availMem/(1024*1024);
		DecimalFormat df = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));  
		availableMemory = Double.parseDouble(df.format(availableMemory));
		Log.i(TAG, "availMem="+availableMemory);
		return availableMemory;   
	}
	
	public static double getMemTotal() {
		BufferedReader reader = null;
		String memTotalLine = "";
		try {
			reader = new BufferedReader(new FileReader(
					PROC_MEMINFO_PATH), 2048);
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first line containing MemTotal: is used, and the loop stops there.
				if (line.contains("MemTotal:")) {
					memTotalLine = line.substring(line.indexOf("MemTotal:"));
					break;
				}
			}

			reader.close();
			Pattern p = Pattern.compile("^[0-9]+$");
			// After non-digits are removed, the pattern matches only a non-empty digit string. A
			// missing line leaves an empty string, so the method returns -1.
			Matcher m = p.matcher(memTotalLine.replaceAll("\\D+", ""));
			if (!m.find()) {
				return -1;
			}
			// The digits are kB, so dividing by 1024 gives MB. A line MemTotal: 3894124 kB gives
			// 3802.855..., which rounds to 3802.9.
			double memTotal = Long.parseLong("" + Integer.parseInt(memTotalLine.replaceAll("\\D+", "")))
					/ 1024.0;
			DecimalFormat df = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));  
			memTotal = Double.parseDouble(df.format(memTotal));
			Log.i(TAG, "=========MemTotal================ " + memTotal);
			return memTotal;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static double getMemFree() {
		BufferedReader reader = null;
		String memFreeLine = "";
		try {
			reader = new BufferedReader(new FileReader(
					PROC_MEMINFO_PATH), 2048);
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("MemFree:")) {
					memFreeLine = line.substring(line.indexOf("MemFree:"));
					break;
				}
			}

			reader.close();
			Pattern p = Pattern.compile("^[0-9]+$");
			Matcher m = p.matcher(memFreeLine.replaceAll("\\D+", ""));
			if (!m.find()) {
				return -1;
			}
			// Uses the same parsing as getMemTotal, applied to the first MemFree: line.
			double memFree = Long.parseLong("" + Integer.parseInt(memFreeLine.replaceAll("\\D+", "")))
					/ 1024.0;
			DecimalFormat df = new DecimalFormat("0.0 ", DecimalFormatSymbols.getInstance(Locale.US));  
			memFree = Double.parseDouble(df.format(memFree));
			Log.i(TAG, "=========MemFree================ " + memFree);
			return memFree;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static void skipMemoryLog() {
		Log.i(TAG, "Not save memory");
    }
}
