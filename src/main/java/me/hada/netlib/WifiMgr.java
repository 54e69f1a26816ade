package me.hada.netlib;

import android.content.Context;
import android.net.wifi.WifiManager;

import me.hada.util.LogEx;

public class WifiMgr {
    private WifiManager m_mgr;
    private WifiManager.WifiLock m_lock;

    public WifiMgr(Context context) {
        m_mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {
        LogEx.v("enter");
        // Enabling is requested only when Wi-Fi is off.
        if (!m_mgr.isWifiEnabled()) {
            m_mgr.setWifiEnabled(true);
        }
    }

    public boolean isWifiEnabled() {
        return m_mgr.isWifiEnabled();
    }

    public void lock(String tag) {
        LogEx.v("enter");
        if (m_lock == null) {
            m_lock = m_mgr.createWifiLock(tag);
        }
        // Every call acquires again, and the lock is created only once; by the platform default a
        // WifiLock is reference-counted, so each acquire needs its own release.
        m_lock.acquire();
    }
}
