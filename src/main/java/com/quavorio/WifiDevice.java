/*
 * Obtains the device's Wi-Fi manager and creates a multicast lock on it, then scans network
 * interfaces for one whose name contains eth0. The constructor does both steps; getWifiManager
 * creates the manager lazily and caches it, so later calls return the same instance.
 */
package com.quavorio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class WifiDevice {
	private WifiManager wifiManager = null;
	private WifiManager.MulticastLock multicastLock = null;
	boolean locked = false;
	NetworkInterface ethernetInterface = null;
	private MainActivity context = null;

	public WifiDevice(MainActivity context) {
		super();
		this.context = context;
		getWifiManager();

		// Look for a wired ethernet interface
		ConnectivityManager cm = (ConnectivityManager)this.context.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			ArrayList<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
			Enumeration<NetworkInterface> elist = null;
			boolean gotInfaces = true;
			try {
				elist = NetworkInterface.getNetworkInterfaces();
			} catch (Exception e) {
				gotInfaces = false;
			}

			// If listing interfaces threw, the scan is skipped and ethernetInterface stays null.
			if (gotInfaces) {
				interfaces = Collections.list(elist);
				for (NetworkInterface ni : interfaces) {
					String name = ni.getName();
					// Only the first match is kept, and substring matching also accepts names such
					// as veth0.
					if (name.contains("eth0")) {
						Log.v("WifiDevice", "Ethernet interface found");
						ethernetInterface = ni;
						break;
					}
				}
			}
		}
	}

	public WifiManager getWifiManager() {
		if(wifiManager == null)
		{
			wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			// When the system returns no manager, no lock is created and the next call retries the
			// lookup.
			if(wifiManager == null) {
				Log.w("WifiDevice", "Could not create Wifi manager!");
				return wifiManager;
			}

			multicastLock = wifiManager.createMulticastLock("fs20");
		}
		return wifiManager;
	}
}
