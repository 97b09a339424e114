/*
 * Reports changes in the current Wi-Fi connection's signal strength and network name as events.
 * Each report call reads the connection info, compares it with the values from the last event that
 * was sent, and queues a new event only when either value differs, then remembers the new values.
 */
package com.lanviza.collector;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

final public class WifiMonitor extends Monitor {

    private WifiManager wifiManager;

    /**
     * Starts at a value no real reading uses, so the first report always sends an event.
     */
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;

    private static final String RSSI_KEY = "rssi";
    private static final String SSID_KEY = "ssid";


    public WifiMonitor(EventManager offlineEventManager, WifiManager wifiManager) {
        super(offlineEventManager);
        this.wifiManager = wifiManager;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public final void report(){
        try {
            WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
            int current_rssi = wifiInfo.getRssi();
            String current_ssid = wifiInfo.getSSID();
            // A null SSID becomes "" so the equals comparison below cannot throw.
            if(current_ssid == null){
                current_ssid = "";
            }
            // Example: -60 on "x", then -60 on "x" sends nothing; a later -61 on "x" sends an
            // event.
            if (current_rssi != lastRssi || !current_ssid.equals(lastSsid)){
                Map<String,Object> map = new HashMap<String, Object>(2);
                map.put(RSSI_KEY, current_rssi);
                map.put(SSID_KEY, current_ssid);

                Event mEvent = new Event(19, map);
                getEventManager().addEvent(mEvent);
                // The last values are saved only after addEvent returns, so if queuing throws, the
                // next call compares against the older values and tries again.
                lastRssi = current_rssi;
                lastSsid = current_ssid;
            }
        }catch(Exception e){
        }
    }

}
