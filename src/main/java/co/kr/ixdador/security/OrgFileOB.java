package co.kr.ixdador.security;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

/**
 * Watches the downloaded file handed to the viewer app; when the watch stops the file is deleted,
 * so no plain copy stays behind.
 */
public class OrgFileOB extends FileObserver {
	private static final String TAG = OrgFileOB.class.getSimpleName();

	private String m_strPath;
	private String m_strAppName;

	public OrgFileOB(String path, String appName) {
		super(path, FileObserver.ALL_EVENTS);
		m_strPath = path;
		m_strAppName = appName;
	}

	@Override
	public void onEvent(int event, String path) {
		Log.d(TAG, "onEvent, " + m_strAppName + " : " + event);
	}

	@Override
	public void stopWatching() {
		super.stopWatching();
		boolean bDel = new File(m_strPath).delete();
		Log.d(TAG, "stopWatching, delete " + m_strPath + " : " + bDel);
	}
}
