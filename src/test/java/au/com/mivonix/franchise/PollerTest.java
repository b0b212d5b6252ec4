/*
 * Checks the order status poller that the app schedules with AlarmManager after setPoller. poll
 * fires the pending alarm, checks that the receiver asked for PollerService and then builds and
 * runs that service, because Robolectric only records started services. Notifications are read
 * back by id. Id 1001 carries status text for an open order, id 1002 reports a declined order, and
 * each tap intent carries the orderId it opens.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class PollerTest extends NoQTestCase {

	@Before
	public void signInWithAnOpenOrder() throws Exception {
		signIn();
		service.setOrderStatus(1001, "Ordered", null, 0);
		// Each call schedules the alarm that poll fires. Tests call it again to resume polling
		// after it has stopped.
		noq().setPoller(noq());
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Fires the alarm; the receiver starts the service, which polls once. */
	private void poll() throws Exception {
		alarm().operation.send();
		idle();
		Intent started = shadowOf(noq()).getNextStartedService();
		assertEquals(PollerService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(PollerService.class, started).create().startCommand(0, 1);
		idle();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) noq().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private int tappedOrder(int id) {
		return shadowOf(notification(id).contentIntent).getSavedIntent().getIntExtra("orderId", 0);
	}

	private CharSequence notified(int id) {
		Notification n = notification(id);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void firstSightingIsQuietChangeAndDropNotify() throws Exception {
		// The first poll that sees an order records it without notifying.
		poll();
		assertNull(notified(1001));
		service.setOrderStatus(1001, "Accepted", "Ready at 10:05", 0);
		poll();
		assertEquals("Ready at 10:05", notified(1001));
		Intent tap = shadowOf(notification(1001).contentIntent).getSavedIntent();
		assertEquals(ShowOrderActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(1001, tap.getIntExtra("orderId", 0));
		assertNull(notified(1002));
		service.setOrderStatus(1001, "Declined", null, 0);
		poll();
		assertEquals("Click to check status", notified(1002));
		// With the only order declined, no alarm is left scheduled.
		assertNull(alarm());
	}

	@Test
	public void dropWhileOrderedNotifiesOnlyDeclineAndPollerStopsWithoutMember() throws Exception {
		poll();
		service.setOrderStatus(1001, "Cancelled", null, 0);
		poll();
		// A cancelled order produces no decline notification, and polling stops.
		assertNull(notified(1002));
		assertNull(alarm());
		noq().setPoller(noq());
		service.setOrderStatus(1001, "Ordered", null, 0);
		// Places a second order through the request endpoint so that two orders are tracked. Its
		// id is whatever the stub assigns.
		int second = ((AppOrder) WebServices.httpGet(NoQ.REQUEST_ORDER, List.of(new BasicNameValuePair("storeId", "101"),
				new BasicNameValuePair("email", "\"alex@example.com\""), new BasicNameValuePair("userPin", "\"1234\""),
				new BasicNameValuePair("order", "[{\"Id\":1}]")), AppOrder.class)).getId();
		poll();
		service.setOrderStatus(1001, "Declined", null, 0);
		service.setOrderStatus(second, "Accepted", "Ready at 10:20", 0);
		poll();
		assertEquals("Click to check status", notified(1002));
		// Notification 1002 opens the declined order 1001 and notification 1001 opens the second
		// order, so each id stands for the kind of message, not for an order.
		assertEquals(1001, tappedOrder(1002));
		assertEquals("Ready at 10:20", notified(1001));
		assertEquals(second, tappedOrder(1001));
		noq().setPoller(noq());
		// Without a signed-in member, the poll leaves no alarm scheduled.
		noq().setAuthenticateUserResponse(null);
		poll();
		assertNull(alarm());
	}
}
