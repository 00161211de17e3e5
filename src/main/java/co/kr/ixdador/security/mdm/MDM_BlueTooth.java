/*
 * m_receiver is both the sign that the block is on and the registration to undo, so setDisable
 * registers at most one receiver however often it runs. setEnable() only unregisters it and leaves
 * the radio off; turning it back on takes setEnable(true).
 */
package co.kr.ixdador.security.mdm;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bluetooth block: setDisable turns the radio off and keeps it off until setEnable lifts the
 * block; setEnable(boolean) turns the radio on or off.
 */
public class MDM_BlueTooth {
	private Context m_context;
	private BroadcastReceiver m_receiver = null;

	public MDM_BlueTooth(Context context) {
		m_context = context.getApplicationContext();
	}

	public void setDisable() {
		setEnable(false);
		if (m_receiver != null)
			return;
		m_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the state extra counts as off and is ignored.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON)
					setEnable(false);
			}
		};
		m_context.registerReceiver(m_receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public void setEnable() {
		if (m_receiver != null)
			m_context.unregisterReceiver(m_receiver);
		m_receiver = null;
	}

	public void setEnable(boolean bEnable) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter, as on a device without Bluetooth, makes this a no-op.
		if (adapter == null)
			return;
		if (bEnable)
			adapter.enable();
		else
			adapter.disable();
	}
}
