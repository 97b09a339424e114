/*
 * Reports carrier changes. Each report call reads the SIM and network operator names from the
 * TelephonyManager. It adds one event of type 17 to the EventManager held by Monitor, but only
 * when either name differs from the pair last reported. That pair is kept in two fields between
 * calls, and both start null, so the first reading with both names non-null is always reported.
 * Any exception inside report is swallowed.
 */
package com.lanviza.collector;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanviza.Event;
import com.lanviza.upload.EventManager;

import java.util.HashMap;
import java.util.Map;

public final class OperatorMonitor extends Monitor {

	private TelephonyManager telephonyManager;

	private String lastSimOperator = null;
	private String lastNetworkOperator = null;

	private static final String simOperatorName = "simOperatorName";
	private static final String networkOperatorName = "networkOperatorName";

	public OperatorMonitor(EventManager offlineEventManager, TelephonyManager telephonyManager) {
		super(offlineEventManager);
		this.telephonyManager = telephonyManager;
	}

	@Override
	public final void report(){
		try {
			String current_sim_operator = this.telephonyManager.getSimOperatorName();
			String current_network_operator = this.telephonyManager.getNetworkOperatorName();

			// A null name skips the whole reading and leaves the last values unchanged.
			if (current_sim_operator == null || current_network_operator == null){
				return;
			}

			// equals is called on the current names, so the null starting fields compare as
			// unequal without throwing; a change in either name sends both names in the event.
			if (!current_sim_operator.equals(lastSimOperator) || !current_network_operator.equals(lastNetworkOperator)){
				Log.v("TESTFAIRYSDK","Operator: '" + current_network_operator + "', SIM: '" + current_sim_operator + "'");
				// Last values are updated before the event is added, so a failure in addEvent
				// still counts this reading as reported.
				lastSimOperator = current_sim_operator;
				lastNetworkOperator = current_network_operator;

				Map<String,Object> map = new HashMap<String, Object>(2);
				map.put(simOperatorName, current_sim_operator);
				map.put(networkOperatorName, current_network_operator);

				Event mEvent = new Event(17, map);
				getEventManager().addEvent(mEvent);
			}
		}
		catch(Exception e){
		}
	}
}
