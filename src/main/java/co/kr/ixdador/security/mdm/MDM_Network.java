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
		if (m_wifiReceiver != null)
			return;
		m_wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (m_wifi.isWifiEnabled())
					setEnable(false);
			}
		};
		m_context.registerReceiver(m_wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

	public void setEnable() {
		if (m_wifiReceiver != null)
			m_context.unregisterReceiver(m_wifiReceiver);
		m_wifiReceiver = null;
	}

	public void setEnable(boolean bEnable) {
		m_wifi.setWifiEnabled(bEnable);
	}

	public boolean isMobileDataEnable() {
		return m_telephony.isDataEnabled();
	}

	public void setMobileDisable() {
		setMobileEnable(false);
		if (m_mobileReceiver != null)
			return;
		m_mobileReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (isMobileDataEnable())
					setMobileEnable(false);
			}
		};
		m_context.registerReceiver(m_mobileReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void setMobileEnable() {
		if (m_mobileReceiver != null)
			m_context.unregisterReceiver(m_mobileReceiver);
		m_mobileReceiver = null;
	}

	public void setMobileEnable(boolean bEnable) {
		m_telephony.setDataEnabled(bEnable);
	}
}
