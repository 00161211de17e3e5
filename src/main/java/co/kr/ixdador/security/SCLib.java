/*
 * Keeps one clipboard block and one screenshot block per process in static fields, so every caller
 * shares them. The clipboard block is a listener that empties the clipboard whenever its content
 * changes, and the screenshot block is a pair of folder observers that delete what lands in them.
 * Teardown takes two calls per block: stop detaches the listener or observers, and clean empties
 * the clipboard or drops the observer list.
 */
package co.kr.ixdador.security;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Clipboard and screen-capture blocks while a secured file is open. Each do...Block returns 1
 * when its block was already on (the caller then leaves it on), else 0.
 */
public class SCLib {
	private static final String TAG = SCLib.class.getSimpleName();

	private static ClipboardManager m_cbManager = null;
	private static ClipboardManager.OnPrimaryClipChangedListener m_cbListener = null;
	private static ArrayList<FileObserver> m_scObservers = null;

	/* 복사되는 내용을 모두 지운다. */
	public static int doCBBlock(Context context) {
		// The listener, not the manager, marks the block as on; stopCBBlock nulls it, so a later
		// call registers again even before cleanCBBlock.
		if (m_cbListener != null)
			return 1;

		m_cbManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		m_cbListener = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				ClipData clip = m_cbManager.getPrimaryClip();
				// The empty clip set below fires this listener again; it is left alone.
				if (clip == null || (clip.getItemCount() == 1 && "".equals(String.valueOf(clip.getItemAt(0).getText()))))
					return;
				Log.d(TAG, "onPrimaryClipChanged, clear");
				m_cbManager.setPrimaryClip(ClipData.newPlainText("", ""));
			}
		};
		m_cbManager.addPrimaryClipChangedListener(m_cbListener);
		return 0;
	}

	public static void stopCBBlock() {
		if (m_cbManager != null && m_cbListener != null)
			m_cbManager.removePrimaryClipChangedListener(m_cbListener);
		// Nulled even when nothing was attached, so the next doCBBlock starts a fresh listener.
		m_cbListener = null;
	}

	public static void cleanCBBlock() {
		if (m_cbManager != null)
			m_cbManager.setPrimaryClip(ClipData.newPlainText("", ""));
		m_cbManager = null;
	}

	/* 스크린샷 폴더를 감시하여 새로 저장된 캡처 파일을 지운다. */
	public static int doSCBlock(Context context) {
		// stopSCBlock leaves this list in place, so until cleanSCBlock runs, this keeps returning
		// 1 without watching again.
		if (m_scObservers != null)
			return 1;

		m_scObservers = new ArrayList<FileObserver>();
		File[] folders = {
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots") };
		for (final File folder : folders) {
			// Made up front so a folder exists to watch before the first capture is saved.
			folder.mkdirs();
			// One new file can raise several of these events; later delete attempts find it gone
			// and log false.
			FileObserver observer = new FileObserver(folder.getAbsolutePath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
				@Override
				public void onEvent(int event, String path) {
					if (path == null)
						return;
					boolean bDel = new File(folder, path).delete();
					Log.d(TAG, "doSCBlock, delete " + path + " : " + bDel);
				}
			};
			observer.startWatching();
			m_scObservers.add(observer);
		}
		return 0;
	}

	public static void stopSCBlock() {
		if (m_scObservers == null)
			return;
		for (FileObserver observer : m_scObservers)
			observer.stopWatching();
	}

	public static void cleanSCBlock() {
		m_scObservers = null;
	}
}
