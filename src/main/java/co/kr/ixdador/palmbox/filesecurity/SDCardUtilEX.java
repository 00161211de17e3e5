/*
 * Lists mounted removable storage paths other than the primary external storage, and deletes files
 * with a media-store fallback. On API 14 and later, getMountedVolumePaths calls hidden
 * StorageManager methods by reflection, and init caches them in static fields. Below API 14 it
 * parses /proc/mounts and vold.fstab and keeps paths that pass existence, blocklist and size
 * checks. deleteFile tries File.delete first. On KitKat and later, if that fails, getFileUri
 * resolves or inserts a MediaStore files row for the path, and the ContentResolver deletes it.
 */
package co.kr.ixdador.palmbox.filesecurity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Scanner;

public class SDCardUtilEX {
	private static final String TAG = SDCardUtilEX.class.getSimpleName();
	/**
	 * Cached reflected methods, null until init finds them. init returns early once
	 * mtGetVolumeList is set, so if only getVolumeState was missing, it stays null and
	 * getMountedVolumePaths returns null on every later call.
	 */
	@SuppressWarnings("rawtypes")	private static Method mtGetVolumeList = null;
	@SuppressWarnings("rawtypes")	private static Method mtGetVolumeState = null;

	@SuppressWarnings("rawtypes")
	private static void init(StorageManager objStorageManager) {
		if (mtGetVolumeList != null)
			return;

		Class<?> objStorageManagerClass = objStorageManager.getClass();
		try {
			mtGetVolumeList = objStorageManagerClass
					.getMethod("getVolumeList");
			mtGetVolumeState = objStorageManagerClass.getMethod(
					"getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/* 기본 외부 저장소 경로를 목록에서 제거한다. */
	private static void doListCheck(ArrayList<String> arList) {
		String strDefaultPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Compares exact absolute path strings against the primary external storage directory.
		for (int i = 0; i < arList.size(); i++) {
			if (arList.get(i).equals(strDefaultPath))
				arList.remove(i);
		}
	}
	
	public static boolean deleteFile(Context context, File file) {
		// On KitKat and later, a failed direct delete falls back to the media store. Null from
		// getFileUri gives false. Otherwise the row's media type is set to playlist before the row
		// is deleted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (!file.delete()) {
				Uri uri = getFileUri(context, file.getAbsolutePath());
				if (uri == null)
					return false;

				ContentResolver resolver = context.getContentResolver();
				ContentValues values = new ContentValues();
				values.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
						MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
				resolver.update(uri, values, null, null);

				int iRet = resolver.delete(uri, null, null);
				Log.d(TAG, "deleteFile, iRet : " + iRet);
				// Succeeds only when exactly one row was deleted.
				return iRet == 1 ? true : false;
			} else
				return true;
		} else
			return file.delete();
	}
	
	public static ArrayList<String> getMountedVolumePaths(Context context) {
		ArrayList<String> arrVolumes = new ArrayList<String>();

		// Below API 14 the result comes from file parsing and is null when no candidate path
		// remains.
		if (Build.VERSION.SDK_INT < 14) {
			arrVolumes = getMountedVolumePathsFile();
			if (arrVolumes != null)
				doListCheck(arrVolumes);
			return arrVolumes;
		}

		StorageManager objStorageManager = (StorageManager) context
				.getSystemService(Context.STORAGE_SERVICE);

		init(objStorageManager);
		
		if (mtGetVolumeList == null || mtGetVolumeState == null) {
			Log.d(TAG, "getMountedVolumePaths, init value is null");
			return null;
		}

		Object[] objVolumeList;
		try {
			// Returns null when the volume list is missing or empty, or when reflection fails. If
			// volumes exist but none qualify, it returns an empty list.
			objVolumeList = (Object[]) mtGetVolumeList
					.invoke(objStorageManager);
			if (objVolumeList == null) {
				Log.d(TAG, "getMountedVolumePaths, objVolumeList is null");
				return null;
			}

			if (objVolumeList.length == 0) {
				Log.d(TAG, "getMountedVolumePaths, objVolumeList size 0");
				return null;
			}
			
			Method objMethodGetPath = null;
			Method objMethodIsRemovable = null;
			try {
				// Looks up the methods on the first volume's class and reuses them for every
				// volume, so all entries are treated as that class.
				objMethodGetPath = objVolumeList[0].getClass().getMethod(
						"getPath");
				objMethodIsRemovable = objVolumeList[0].getClass().getMethod(
						"isRemovable");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				Log.d(TAG, "getMountedVolumePaths, NoSuchMethodException : " 
											+ e.getMessage());
				return null;
			}

			for (@SuppressWarnings("rawtypes") Object objVolume : objVolumeList) {
				// Keeps a volume only if it is removable and its state string equals
				// MEDIA_MOUNTED.
				if ((Boolean) objMethodIsRemovable.invoke(objVolume)) {
					String strPath = (String) objMethodGetPath
							.invoke(objVolume);
					String strState = (String) mtGetVolumeState.invoke(
							objStorageManager, strPath);

					if (strState.equals(Environment.MEDIA_MOUNTED)) {
						arrVolumes.add(strPath);
					}
				}
			}

			doListCheck(arrVolumes);

			return arrVolumes;

		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			Log.d(TAG, "getMountedVolumePaths, IllegalAccessException : " 
					+ e1.getMessage());
			return null;
		} catch (InvocationTargetException e2) {
			e2.printStackTrace();
			Log.d(TAG, "getMountedVolumePaths, InvocationTargetException : " 
					+ e2.getMessage());
			return null;
		}
	}
	
	public static ArrayList<String> getMountedVolumePathsFile() {
		ArrayList<String> arrMounts = null;
		ArrayList<String> arrVolds = null;

		arrMounts = readMountsFile();
		arrVolds = readVoldFile();

		// remove(i--) keeps the index on the element that shifted into the removed slot. A path
		// survives only if it is listed in vold.fstab, is an existing directory, passes
		// isAvailableFileSystem and is at least 1 GiB. Neither reader returns null, so calling
		// size here needs no guard.
		for (int i = 0; i < arrMounts.size(); i++) {
			String strMount = arrMounts.get(i);

			if (!arrVolds.contains(strMount)) {
				arrMounts.remove(i--);
				continue;
			}

			File objVolume = new File(strMount);
			if (!objVolume.exists() || !objVolume.isDirectory()) {
				arrMounts.remove(i--);
				continue;
			}

			if (!isAvailableFileSystem(strMount)) {
				arrMounts.remove(i--);
				continue;
			}

			if (!checkMicroSDCard(strMount))
				arrMounts.remove(i--);
		}

		if (arrMounts.size() < 1) {
			arrMounts = null;
		}

		return arrMounts;
	}
	
	private static ArrayList<String> readMountsFile() {
		ArrayList<String> arrList = new ArrayList<String>();
		try {
			Scanner objScanner = new Scanner(new File("/proc/mounts"));
			while (objScanner.hasNext()) {
				String strLine = objScanner.nextLine();
				// Takes the second whitespace-separated field of vold device lines, so
				// "/dev/block/vold/179:1 /mnt/ext vfat rw" gives "/mnt/ext". Any exception keeps
				// the lines already collected.
				if (strLine.startsWith("/dev/block/vold/")) {
					String[] strTokens = strLine.split("[ \t]+");

					arrList.add(strTokens[1]);
				}
			}
			objScanner.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrList;
	}
	
	private static ArrayList<String> readVoldFile() {
		ArrayList<String> arrList = new ArrayList<String>();
		try {
			Scanner objScanner = new Scanner(new File("/system/etc/vold.fstab"));
			while (objScanner.hasNext()) {
				String strLine = objScanner.nextLine();
				if (strLine.startsWith("dev_mount")) {
					// Takes the third field of each dev_mount line and cuts it at the first colon,
					// so "/mnt/ext:x" becomes "/mnt/ext".
					String strToken = strLine.split("[ \t]+")[2];
					if (strToken.contains(":")) {
						strToken = strToken.substring(0,
								strToken.indexOf(":"));
					}

					arrList.add(strToken);
				}
			}
			objScanner.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrList;
	}
	
	private static boolean checkMicroSDCard(String strDir) {
		StatFs objStat = new StatFs(strDir);
		long lBlockSize = objStat.getBlockSize();
		long lBlockCount = objStat.getBlockCount();
		// Total size is block size times block count. 1073741824 is 2^30 bytes, so 4096 × 262143 =
		// 1073737728 is rejected, while 4096 × 262144 passes.
		long lGbSize = lBlockSize * lBlockCount;
		if (lGbSize < 1073741824) // 1기가 미만
			return false;

		return true;
	}
	
	private static boolean isAvailableFileSystem(String strDir) {
		// Uses substring matching, so any path containing one of these parts is rejected, for
		// example "/mnt/ext/data". The exact primary storage path is rejected as well.
		for (String strBad : new String[] { "/dev", "/mnt/asec", "/mnt/obb",
				"/system", "/data", "/cache", "/efs", "/firmware" }) {
			if (strDir.contains(strBad)) {
				return false;
			}
		}

		String strDefaultPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		if (strDefaultPath.equals(strDir)) {
			return false;
		}

		return true;
	}
	
	/**
	 * MediaStore.Files first appeared in API 11, which this annotation marks.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Uri getFileUri(Context context, String path) {
		try {
			Cursor cursor = null;
			Uri uri = null;

			ContentResolver cr = context.getContentResolver();

			if (cr == null) {
				return null;
			}

			// Returns the content URI of the row whose DATA equals path, inserts a row when none
			// exists, and returns null when the query gives no cursor or on any Throwable.
			uri = MediaStore.Files.getContentUri("external");
			String[] filePathColumn = { MediaStore.Files.FileColumns._ID,
					MediaStore.Files.FileColumns.DATA };
			String where = MediaStore.Files.FileColumns.DATA + " = ? ";
			String orderBy = MediaStore.Files.FileColumns._ID;

			cursor = cr.query(uri, filePathColumn, where, new String[] { path },
					orderBy);

			if (cursor != null) {
				try {
					// Reads only the first row. If the first row's DATA differs from path, control
					// falls through to return null. The finally block closes the cursor on both
					// the lookup and the insert branch.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();

						String imagePath = cursor.getString(cursor
								.getColumnIndex(MediaStore.Files.FileColumns.DATA));

						if (imagePath.equals(path)) {
							long id = cursor
									.getLong(cursor
											.getColumnIndex(MediaStore.Files.FileColumns._ID));
							return MediaStore.Files.getContentUri("external",
									id);
						}
					} else {
						ContentValues contentValues = new ContentValues();
						contentValues.put(MediaStore.Files.FileColumns.DATA,
								path);

						Uri returnUri = cr
								.insert(MediaStore.Files.getContentUri("external"),
										contentValues);
						return returnUri;
					}
				} finally {
					cursor.close();
				}
				return null;
			}
		} catch (Throwable e) {
			return null;
		}

		return null;
	}
}
