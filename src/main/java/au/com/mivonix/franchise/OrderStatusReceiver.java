/*
 * Starts PollerService on each broadcast. The receiver keeps no state and does no polling itself.
 */
package au.com.mivonix.franchise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "CHECK_ORDER_STATUS" alarm that NoQ.setPoller schedules and starts one poll.
 */
public class OrderStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PollerService.class));
	}
}
