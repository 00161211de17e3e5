/*
 * run asks SDCardUtilEX for the mounted volume paths, and watch registers one observer on each
 * volume root and, recursively, on every folder under it at that moment; folders created later get
 * no observer. Each observer hands new regular files to SDCardUtilEX.deleteFile. stopOB stops and
 * forgets every observer, so call it before running again, or each folder gets a second observer.
 */
package co.kr.ixdador.security;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import co.kr.ixdador.palmbox.filesecurity.SDCardUtilEX;

import java.io.File;
import java.util.ArrayList;

/**
 * Watches every folder of each mounted removable volume and deletes each file saved there until
 * stopOB, so a secured file cannot be saved onto an SD card.
 */
public class SaveAsSDCardOB {
	private static final String TAG = SaveAsSDCardOB.class.getSimpleName();

	private Context m_context;
	private ArrayList<FileObserver> m_observers = new ArrayList<FileObserver>();

	public SaveAsSDCardOB(Context context) {
		m_context = context;
	}

	public void run() {
		ArrayList<String> volumes = SDCardUtilEX.getMountedVolumePaths(m_context);
		Log.d(TAG, "run, volumes : " + volumes);
		if (volumes == null)
			return;
		for (String volume : volumes)
			watch(new File(volume));
	}

	private void watch(final File folder) {
		FileObserver observer = new FileObserver(folder.getAbsolutePath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, String path) {
				if (path == null)
					return;
				File file = new File(folder, path);
				// Folders made inside a watched folder are skipped here: they are neither deleted
				// nor watched.
				if (file.isFile()) {
					Log.d(TAG, "onEvent, delete : " + file);
					SDCardUtilEX.deleteFile(m_context, file);
				}
			}
		};
		observer.startWatching();
		m_observers.add(observer);

		File[] children = folder.listFiles();
		// listFiles returns null for an unreadable folder, which ends the walk below it.
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory())
				watch(children[i]);
		}
	}

	public void stopOB() {
		for (FileObserver observer : m_observers)
			observer.stopWatching();
		m_observers.clear();
	}
}
