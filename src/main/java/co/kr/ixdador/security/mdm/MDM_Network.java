/*
 * Wi-Fi and mobile data each have a block of their own, tracked by a receiver field that is
 * non-null only while the block is on; keepOff creates it and lift removes it. The receivers
 * ignore what the broadcast says and check the current state, switching the network off again if
 * it is on. Lifting a block leaves the network off; turning it on takes the boolean setter.
 */
package co.kr.ixdador.security.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Wi-Fi and mobile data blocks: each set...Disable turns the network off and keeps it off until
 * the matching set...Enable() lifts the block; set...Enable(boolean) turns it on or off.
 */
public class MDM_Network {
	private Context m_context;
	private WifiManager m_wifi;
	private TelephonyManager m_telephony;
	private BroadcastReceiver m_wifiReceiver = null;
	private BroadcastReceiver m_mobileReceiver = null;

	public MDM_Network(Context context) {
		m_context = context.getApplicationContext();
		m_wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		m_telephony = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void setDisable() {
		setEnable(false);
		// The null check keeps repeated calls from registering a second receiver.
		if (m_wifiReceiver == null)
			m_wifiReceiver = keepOff(WifiManager.WIFI_STATE_CHANGED_ACTION, true);
	}

	public void setEnable() {
		m_wifiReceiver = lift(m_wifiReceiver);
	}

	public void setEnable(boolean bEnable) {
		m_wifi.setWifiEnabled(bEnable);
	}

	public boolean isMobileDataEnable() {
		return m_telephony.isDataEnabled();
	}

	public void setMobileDisable() {
		setMobileEnable(false);
		if (m_mobileReceiver == null)
			m_mobileReceiver = keepOff(ConnectivityManager.CONNECTIVITY_ACTION, false);
	}

	public void setMobileEnable() {
		m_mobileReceiver = lift(m_mobileReceiver);
	}

	public void setMobileEnable(boolean bEnable) {
		m_telephony.setDataEnabled(bEnable);
	}

	/* 차단 중에 Wi-Fi(또는 모바일 데이터)가 켜지면 다시 끈다. */
	private BroadcastReceiver keepOff(String action, final boolean bWifi) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// bWifi picks which network this receiver guards; the Wi-Fi block listens for
				// Wi-Fi state changes and the mobile block for connectivity changes.
				if (bWifi && m_wifi.isWifiEnabled())
					setEnable(false);
				else if (!bWifi && isMobileDataEnable())
					setMobileEnable(false);
			}
		};
		m_context.registerReceiver(receiver, new IntentFilter(action));
		return receiver;
	}

	private BroadcastReceiver lift(BroadcastReceiver receiver) {
		if (receiver != null)
			m_context.unregisterReceiver(receiver);
		// Always null, so assigning the result back clears the caller's field and marks the block
		// off.
		return null;
	}
}
