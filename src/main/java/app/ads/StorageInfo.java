/*
 * Probes the device in two ways: it scans the output of the mount command for storage mount
 * points, and it gauges RAM and free external storage to store an optimization level in AppPrefs.
 */
package app.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StorageInfo {
	
	private String fatPaths = "";
	private String fusePaths = "";

	/**
	 * Lines containing "secure" or "asec" are skipped; a line with "fat" wins over "fuse". The
	 * mount point is the second space-separated token, and fat entries come out as "*" + path +
	 * newline. Both fields are reset first so calls don't accumulate. On failure, whatever was
	 * collected so far is returned.
	 */
	public String getExternalStoragePaths() {
		String[] taggedStrings = {"fat", "fuse"};
		fatPaths = "";
		fusePaths = "";
		Process process = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec("mount");
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.contains("secure")) continue;
				if (line.contains("asec")) continue;
				
				if (line.contains(taggedStrings[0])) {
					String[] pars = line.split(" ");
					if (pars != null && pars.length > 1) {
						fatPaths = fatPaths.concat("*" + pars[1] + "\n");
					}
				} else if (line.contains(taggedStrings[1])) {
					String[] pars = line.split(" ");
					if (pars != null && pars.length > 1) {
						fusePaths = fusePaths.concat(pars[1] + "\n");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Destroying the process also closes its streams.
			if (process != null) {
				process.destroy();
			}
		}
		return fatPaths;
	}

	/**
	 * Evalúa la memoria y el almacenamiento disponibles y guarda el nivel de optimización
	 */
	@SuppressWarnings("deprecation")
	public void checkDeviceCapacity(Context context) {
		// Runs only when consumeTimes for key 3 returns 1. Level 1 is stored when free storage
		// exceeds 60 MB and RAM is 1200-1499 MB; level 2 when free storage is 60 MB or less, or
		// RAM is under 1200 MB. RAM of 1500 MB or more with enough space stores nothing. For
		// example, 1300 MB of RAM with 500 MB free gives level 1.
		try {
			AppPrefs prefs = new AppPrefs(context);
			boolean execute = prefs.consumeTimes(context, 3) == 1;
			if(execute) {
				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				long availableMegs;
				long mSize, mAvailable;
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					activityManager.getMemoryInfo(mi);
					long totalMegs = mi.totalMem / 1048576L;
					StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
					// The long getters from API 18 onward keep large volumes from overflowing int
					// block counts.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						mSize = statFs.getBlockSizeLong();
						mAvailable = statFs.getAvailableBlocksLong();
					} else {
						mSize = statFs.getBlockSize();
						mAvailable = statFs.getAvailableBlocks();
					}
					availableMegs = (mSize * mAvailable)/1048576L;
					if(availableMegs > 60L && totalMegs >= 1200L) {
						if(totalMegs < 1500L) {
							prefs.setOptimizationShow(context, 1);
						}
					} else {
						prefs.setOptimizationShow(context, 2);
					}
				}
			}
		} catch(Exception ignored) {}
	}
}
