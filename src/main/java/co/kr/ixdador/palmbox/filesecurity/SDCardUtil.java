package co.kr.ixdador.palmbox.filesecurity;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class SDCardUtil {
	private static final String TAG = SDCardUtil.class.getSimpleName();
	
	/**
	 * The storage state only rules out bad removal and removed. Any other state still needs a
	 * non-empty serial from mmcblk1 to count as mounted.
	 */
	public static boolean isMountSDCard() {

		String strState = Environment.getExternalStorageState();
		Log.d(TAG, "isMountSDCard, strState : " + strState);
		
		if (strState.equals(Environment.MEDIA_BAD_REMOVAL)
				|| strState.equals(Environment.MEDIA_REMOVED)) {
			return false;
		}

		String strSDcid = SDCardUtil.getSDCardCid();
		if (strSDcid == null || strSDcid.equals(""))
			return false;

		return true;
	}
	
	/**
	 * Reads the mmcblk1 serial through a cat process. Returns null when that device directory is
	 * absent or the serial file gives no line, and an empty string when reading throws IOException.
	 */
	private static String getSDCardCid() {
		String strCidFilePath = "/sys/block/";
		String strSDCId = "mmcblk1";
		String strCid = "";

		try {
			File objSDCardFile = new File(strCidFilePath + strSDCId);
			if (!objSDCardFile.exists() || !objSDCardFile.isDirectory())
				return null;

			String strCmd = "cat " + strCidFilePath + strSDCId + "/device/serial";
			Process objP = Runtime.getRuntime().exec(strCmd);

			BufferedReader objBrTemp = new BufferedReader(new InputStreamReader(
					objP.getInputStream()));
			strCid = objBrTemp.readLine();
			objBrTemp.close();
			objP.destroy();
			// Drops the first two characters, so "ab12345" becomes "12345". No line gives null.
			if (strCid != null)
				strCid = strCid.substring(2, strCid.length());
		} catch (IOException e) {
			Log.d(TAG, "getSDCardCid, Exception e : " + e.getMessage());
			e.printStackTrace();
		}

		return strCid;
	}
}
