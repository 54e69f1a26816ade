/*
 * Wraps the system Wi-Fi service to turn Wi-Fi on and to hold one Wi-Fi lock, created on the first
 * lock call and reused after; unlock does nothing before lock has run or while the lock is not
 * held.
 */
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
            // The tag only matters on this first call; tags passed to later calls are ignored.
            m_lock = m_mgr.createWifiLock(tag);
        }
        // The lock is created and acquired only once, so one unlock releases it however often it
        // was taken.
        if (!m_lock.isHeld()) {
            m_lock.acquire();
        }
    }

    public void unlock() {
        LogEx.v("enter");
        if (m_lock != null && m_lock.isHeld()) {
            m_lock.release();
        }
    }
}
