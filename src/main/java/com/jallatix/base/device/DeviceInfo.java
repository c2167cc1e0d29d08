/*
 * Gathers device facts: network type, screen orientation, CPU model, core count and maximum
 * frequency, total memory, data partition size, SD card identity files, free space, and battery
 * state. Most values come from reading kernel files under /proc and /sys or from Android system
 * services, and most reads catch their own failure and fall back to a default instead of throwing.
 * Battery data works differently: the single instance registers a receiver when it is first built,
 * and each battery broadcast rewrites a shared map that getBatteryInfo hands out. Call init or
 * getInstance once the application context is available, so the receiver is in place before
 * battery data is wanted.
 */
package com.jallatix.base.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.jallatix.base.app.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class DeviceInfo {

    /**
     * Volatile so that a thread seeing a non-null instance also sees the fully built object, which
     * the unlocked first check in getInstance relies on.
     */
    private static volatile DeviceInfo instance;
    private static final Object lock = new Object();

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check under the lock stops two racing threads from each building one and registering
     * two battery receivers.
     */
    public static DeviceInfo getInstance() {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }
	
	/**
	 * Builds the instance early so the battery receiver starts filling batteryInfo before anyone
	 * asks for it; later calls just return the existing instance.
	 */
	public static void init() {
		getInstance();
	}

	/**
	 * Reads the context's current configuration on every call, so the answer follows the latest
	 * rotation rather than a stored value.
	 */
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 0 no network, 1 wifi, 2 mobile.
	 */
	public final int getNetworkType() {
		// A missing ConnectivityManager, no active network and a network that is not connected all
		// count as no network; any connected type other than Wi-Fi is reported as 2.
		ConnectivityManager cm = AppContext.getConnectivityManager();
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * Runs after the field initializers, so batteryInfo and batteryReceiver already exist when the
	 * receiver is registered. AppContext must already hold a context here, and because the battery
	 * broadcast is sticky, the current state arrives soon after registration.
	 */
	private DeviceInfo(){
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		AppContext.getContext().registerReceiver(batteryReceiver, batteryFilter);
	}
	
	/**
	 * Returns only the value part of the first line of /proc/cpuinfo, so 'Processor\t: ARMv7
	 * Processor rev 1 (v7l)' gives 'ARMv7 Processor rev 1 (v7l)'; an IOException yields null.
	 */
	public static String getCpuInfo() {
	    try {
	        FileReader fr = new FileReader("/proc/cpuinfo");
	        BufferedReader br = new BufferedReader(fr);
	        String text = br.readLine();
	        br.close();
	        // Splits once, at the first colon followed by whitespace; the limit of 2 keeps any
	        // later colons inside the value.
	        String[] array = text.split(":\\s+", 2);
	        return array[1];
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Counts the entries in /sys/devices/system/cpu that the filter accepts. If listing fails,
	 * listFiles gives null, the length access throws, and the count falls back to 1.
	 */
	public final int getCpuCount() {
		 try {
			 File dir = new File("/sys/devices/system/cpu/"); 
			 File[] files = dir.listFiles(new CpuFileFilter()); 
			 return files.length; 
		 } catch(Exception e) {
			 e.printStackTrace();
			 return 1;
		 }
	}
	
	final class CpuFileFilter implements FileFilter { 
		@Override
		public final boolean accept(File pathname) { 
			// Pattern.matches must match the whole name, so only 'cpu' followed by exactly one
			// digit counts: cpu0 to cpu9 are counted, while cpufreq, cpuidle and cpu10 are not.
			if(Pattern.matches("cpu[0-9]", pathname.getName())) 
			{ 
				return true; 
			} 
			return false; 
		} 
	} 
	
	/**
	 * Runs cat on cpu0's cpuinfo_max_freq and returns its output as trimmed text; if starting or
	 * reading the process throws IOException, the result is 'N/A'.
	 */
	public static String getCpuMaxFreq() {
		
		String result = "";

	       ProcessBuilder cmd;

	       try{

	    	   String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
	           cmd = new ProcessBuilder(args);

	           

	           Process process = cmd.start();
	           InputStream in = process.getInputStream();
	           // For a short value such as '1804800\n' (8 bytes), the rest of the 24-byte buffer
	           // stays zero, and the final trim strips those zero chars along with the newline.
	           byte[] re = new byte[24];
	           while(in.read(re) != -1){
	               result = result + new String(re);
	                }
	           in.close();
	           process.destroy();

	       } catch(IOException ex){
	    	   ex.printStackTrace();
	           result = "N/A";
	       }
	    
        return result.trim();
	}
	
	/**
	 * Reads the first line of /proc/meminfo, takes its second whitespace-separated field as
	 * kilobytes and divides by 1024: 'MemTotal: 3882452 kB' gives 3882452 / 1024 = 3791. An
	 * IOException leaves the result at 0.
	 */
	public static long getMemTotal() {
		long memory= 0l;
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
        String firstLine;
        String[] fields;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader reader = new BufferedReader(fileReader,8192);
            firstLine = reader.readLine();//读取meminfo第一行，系统总内存大小
            fields = firstLine.split("\\s+");
            int size = Integer.parseInt(fields[1]);
            memory = size;
            reader.close();
        } catch (IOException e) {
        }
        return memory/1024l;
	}
	
	/**
	 * Total size of the data partition in whole gigabytes, truncated: 4096-byte blocks times
	 * 2,000,000 blocks is 8,192,000,000 bytes, which divides down to 7. Both operands are long, so
	 * the byte product is computed in long arithmetic.
	 */
	public static long getDataStorageTotal() {
        long totalDisk = 0;
        long blockSize = 0;
        long totalBlocks = 0;
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        blockSize = stat.getBlockSize();
        totalBlocks = stat.getBlockCount();
        totalDisk = (blockSize * totalBlocks/1024l/1024l/1024l);
        return totalDisk;
    }
	
	/**
	 * Checks mmcblk0, mmcblk1 and mmcblk2 in that order and keeps the last one whose type file
	 * reads 'sd' in any case, so a card on mmcblk2 wins over one on mmcblk0. A missing or
	 * unreadable type file is logged and skipped, and null means no SD device was found.
	 */
	private static String getSdCardDevicePath() {
		String path = null;
		FileReader fr;
		try {
			fr = new FileReader("/sys/block/mmcblk0/device/type");
			Boolean sd = new BufferedReader(fr).readLine().toLowerCase().contentEquals("sd");
			if (sd)
				path = "/sys/block/mmcblk0/device/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader("/sys/block/mmcblk1/device/type");
			Boolean sd = new BufferedReader(fr).readLine().toLowerCase().contentEquals("sd");
			if (sd)
				path = "/sys/block/mmcblk1/device/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader("/sys/block/mmcblk2/device/type");
			Boolean sd = new BufferedReader(fr).readLine().toLowerCase().contentEquals("sd");
			if (sd)
				path = "/sys/block/mmcblk2/device/";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}
	/**
	 * Reads each identity file under the SD device folder in its own try block, so a failed read
	 * only leaves that key out of the map. When the device path is null, string concatenation
	 * makes the file names 'nullname', 'nullcid' and so on.
	 */
	public final HashMap<String, Object> getSdCardInfo() {
		HashMap<String, Object> sdcard = new HashMap<String, Object>();
		FileReader fr = null;
		String path = getSdCardDevicePath();
		String sdAvail = "";

		try {
			fr = new FileReader(path + "name");
			sdcard.put("sd_name", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "cid");
			sdcard.put("sd_cid", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "csd");
			sdcard.put("sd_csd", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "fwrev");
			sdcard.put("sd_fwrew", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "hwrev");
			sdcard.put("sd_hwrev", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "manfid");
			sdcard.put("sd_manfid", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "oemid");
			sdcard.put("sd_oemid", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "scr");
			sdcard.put("sd_scr", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "serial");
			sdcard.put("sd_serial", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fr = new FileReader(path + "date");
			sdcard.put("sd_date", new BufferedReader(fr).readLine());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Free external storage in kilobytes, or an empty string when it is not mounted: 1,000,000
		// free blocks of 4096 bytes give 4096000000 / 1024 = 4000000.
		String status = Environment.getExternalStorageState();		 
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			sdAvail = String.valueOf(availCount*blockSize/1024);
		}
		sdcard.put("sd_avail", sdAvail);
		// sys_avail measures the system root directory, not the SD card, using the same formula of
		// free blocks times block size over 1024.
		File path2 = Environment.getRootDirectory();
		StatFs stat = new StatFs(path2.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();
		sdcard.put("sys_avail", String.valueOf(availableBlocks*blockSize/1024));
		return sdcard;
	}
	
	/**
	 * Filled and overwritten by batteryReceiver on each battery broadcast; it stays empty until
	 * the first broadcast arrives.
	 */
	private HashMap<String, Object> batteryInfo = new HashMap<String, Object>();
	
	/**
	 * Returns the map itself, not a copy, so callers see later receiver updates and share it with
	 * the receiver.
	 */
	public final HashMap<String, Object> getBatteryInfo() {
		return batteryInfo;
	}


	/**
	 * Turns each battery broadcast into strings in batteryInfo. Status, health and plug codes not
	 * named in the switches map to an empty string, which includes a plug value of 0 and any code
	 * other than AC or USB. Other numbers are stored as their decimal text, and technology is null
	 * when that extra is absent.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		 public final void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
		        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
		        	// Missing extras default to 0 or false, and 0 matches none of the status or
		        	// health cases, so it yields an empty string.
		        	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
		            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			        int iconSmall = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
			        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			        String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			        
			        String statusString = "";
			        switch (status) {
		                case BatteryManager.BATTERY_STATUS_CHARGING:
		                	statusString = "charging";
		                    break;
		                case BatteryManager.BATTERY_STATUS_DISCHARGING:
		                	statusString = "discharging";
		                    break;
		                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
		                	statusString = "not charging";
		                    break;
		                case BatteryManager.BATTERY_STATUS_FULL:
		                	statusString = "full";
		                    break;
		                case BatteryManager.BATTERY_STATUS_UNKNOWN:
		                	statusString = "unknown";
		                    break;
			        }
		        	
			        String healthString = "";
			        switch (health) {
			            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			            	healthString = "unknown";
			                break;
			            case BatteryManager.BATTERY_HEALTH_GOOD:
			            	healthString = "good";
			                break;
			            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			            	healthString = "overheat";
			                break;
			            case BatteryManager.BATTERY_HEALTH_DEAD:
			            	healthString = "dead";
			                break;
			            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			            	healthString = "voltage";
			                break;
			            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			            	healthString = "unspecified failure";
			                break;
			       }
					        
			       String plugString = "";
			       switch (plugged) {
		                case BatteryManager.BATTERY_PLUGGED_AC:
		                	plugString = "ac";
		                    break;
		                case BatteryManager.BATTERY_PLUGGED_USB:
		                	plugString = "usb";
		                    break;
		           }
		           // Every key is rewritten on each broadcast, so the map holds values from the
		           // latest broadcast only.
		           batteryInfo.put("battery_status", statusString);
			       batteryInfo.put("battery_health", healthString);
			       batteryInfo.put("battery_present", String.valueOf(present));
			       batteryInfo.put("battery_level", String.valueOf(level));
			       batteryInfo.put("battery_scale", String.valueOf(scale));
			       batteryInfo.put("battery_icon_small", String.valueOf(iconSmall));
			       batteryInfo.put("battery_plugged", plugString);
			       batteryInfo.put("battery_voltage", String.valueOf(voltage));
			       batteryInfo.put("battery_temperature", String.valueOf(temperature));
			       batteryInfo.put("battery_technology", technology);
		        }
		 };
	};
}
