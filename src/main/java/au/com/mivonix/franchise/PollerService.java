/*
 * Polls the member's current orders once per start on an AsyncTask, and the service stops itself
 * when the task ends. Each order's status is compared with the last one saved in SharedPreferences
 * named by NoQ.ORDER_STATUSES plus the member's email. A newly seen order is saved silently; a
 * changed status is saved and raises a notification that opens ShowOrderActivity. Saved orders
 * missing from the reply are then removed, with a decline check or notification. When no member is
 * authenticated, or the reply lists no orders, the poller is unset through noq.
 */
package au.com.mivonix.franchise;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PollerService extends Service{
	
	private static final String TAG = "PollerService";
	
	private NoQ noq;
	
	/**
	 * An AsyncTask instance can execute only once, and this one belongs to the service instance,
	 * so a service instance polls at most once.
	 */
	AsyncTask<Void, Void, Void> pollingTask = new AsyncTask<Void,Void,Void>(){

		@Override
		protected Void doInBackground(Void... param) {
			Log.i(TAG, "Background task running");
			// With no authenticated member nothing is fetched, and further polling is switched
			// off.
			if(noq.getAuthenticateUserResponse() == null) {
				noq.unsetPoller(PollerService.this);
			} else {
				SharedPreferences orderStatuses = getSharedPreferences(NoQ.ORDER_STATUSES+noq.getAuthenticateUserResponse().getMember().getEmail(), Context.MODE_PRIVATE);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userPin", "\""+noq.getAuthenticateUserResponse().getMember().getPin()+"\""));
				params.add(new BasicNameValuePair("email", "\""+noq.getAuthenticateUserResponse().getMember().getEmail()+"\""));
				params.add(new BasicNameValuePair("originId", NoQ.ORIGIN));
				String res = null;
				try {
					res = (String) WebServices.httpGet(NoQ.GET_CURRENT_ORDERS, params);
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				if (res != null) {
					Log.i(TAG, "JSON Reponse: " + res);
					JsonParser parser = new JsonParser();
					JsonObject orderObject = parser.parse(res).getAsJsonObject();
					JsonArray ordersJson = orderObject.getAsJsonArray("d");

					// Each order in the reply is removed from this map in the loop below, so what
					// remains are saved orders that the reply no longer lists.
					Map<String, ?> savedOrderStatuses = orderStatuses.getAll();
					// An empty list means no current orders, so polling is switched off. The saved
					// statuses are still cleaned up below.
					if (ordersJson.size() == 0) {
						noq.unsetPoller(PollerService.this);
					} else {
						for (JsonElement orderElement : ordersJson) {
							JsonObject order = orderElement.getAsJsonObject();
							String orderId = order.get("Id").getAsString();
							String orderStatus = order.get("Status").getAsString();
							PendingIntent contentIntent; 
							// Example: saved {"12":"Ordered"}. A reply with order 12 "Ready" saves
							// "Ready" and notifies; a reply with order 13 "Ordered" only saves it.
							if (!savedOrderStatuses.containsKey(orderId)) {
								orderStatuses.edit().putString(orderId, orderStatus).commit();
							} else if (!savedOrderStatuses.get(orderId).equals(orderStatus)){
								orderStatuses.edit().putString(orderId, orderStatus).commit();
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								Notification notification = new Notification(R.drawable.ic_stat_notification, "NoQ Order Status Change", System.currentTimeMillis());
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notification.defaults = Notification.DEFAULT_ALL;
								Context context = getApplicationContext();
								Intent notificationIntent = new Intent(PollerService.this, ShowOrderActivity.class);
								notificationIntent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, Integer.parseInt(orderId));
								notificationIntent.putExtra(ShowOrderActivity.EXTRA_FROM_NOTIFICATION, true);
								// Request code 0 with FLAG_UPDATE_CURRENT: every status-change
								// notification shares one PendingIntent, whose extras are replaced
								// by the latest order id.
								contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								notification.setLatestEventInfo(context, "Order status changed", order.get("StatusDescription").getAsString(), contentIntent);
								// The fixed id makes a newer status change replace the
								// earlier notification instead of adding another.
								mNotificationManager.notify(NoQ.ORDER_STATUS_NOTIFICATION, notification);
							}
							savedOrderStatuses.remove(orderId);
						}
					}
					// Delete orders that are no longer needing to be tracked
					removeUnavailableOrders(savedOrderStatuses);
				}
			}
			return null;
		}
		// Receives the saved orders left unmatched by the poll. Each one is removed from storage,
		// so it is reported at most once.
		private void removeUnavailableOrders(Map<String, ?> savedOrderStatuses) {
			if(noq.getAuthenticateUserResponse() != null) {
				SharedPreferences orderStatuses = getSharedPreferences(NoQ.ORDER_STATUSES+noq.getAuthenticateUserResponse().getMember().getEmail(), Context.MODE_PRIVATE);
				if (savedOrderStatuses.size() > 0) {
					SharedPreferences.Editor editor = orderStatuses.edit();
					for (String orderId : savedOrderStatuses.keySet()) {
						// An order that left the current list while still "Ordered" is fetched,
						// and gets the decline notification when the store declined it.
						if (savedOrderStatuses.get(orderId).equals("Ordered")) {
							editor.remove(orderId);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
							params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
							params.add(new BasicNameValuePair("orderId", orderId));
							AppOrder orderResponse;
							try {
								orderResponse = (AppOrder) WebServices.httpGet(NoQ.GET_ORDER, params, AppOrder.class);
								// An order fetched but not "Declined" is only removed from
								// storage, with no notification.
								if (orderResponse != null && "Declined".equals(orderResponse.getStatus()))
									sendDeclineNotification(Integer.parseInt(orderId));
							} catch (IOException e) {
								// A failed fetch still leaves the removal in the editor, so that
								// order is not checked again.
								Crashlytics.log(Log.ERROR, TAG, e.getMessage());
							}
						} else {
							// A saved status other than "Ordered" gets the decline notification
							// without any fetch.
							editor.remove(orderId);
							sendDeclineNotification(Integer.parseInt(orderId));
						}
					}
					// All removals are written in one commit.
					editor.commit();
				}
			}
		}
		
		private void sendDeclineNotification(int orderId) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.ic_stat_notification, "NoQ Order Updated", System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Context context = getApplicationContext();
			Intent notificationIntent = new Intent(PollerService.this, ShowOrderActivity.class);
			notificationIntent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, orderId);
			notificationIntent.putExtra(ShowOrderActivity.EXTRA_FROM_NOTIFICATION, true);
			// Its own request code keeps this intent apart from the status-change one (code 0), so
			// tapping either opens its own order.
			PendingIntent contentIntent = PendingIntent.getActivity(context, NoQ.ORDER_DECLINED_NOTIFICATION, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, "Order status changed", "Click to check status", contentIntent);
			// This id differs from the status-change id, so the two kinds of notification do not
			// replace each other.
			mNotificationManager.notify(NoQ.ORDER_DECLINED_NOTIFICATION, notification);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "Stopping polling service");
			// The service ends after every poll; the next poll needs another start.
			stopSelf();
		};
		
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is used only through start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "Poller service started");
		noq = (NoQ)getApplication();
		try {
			// A second start reaching the same live service would execute the task again, which
			// AsyncTask rejects with an exception. It is logged here, and no second poll runs.
			pollingTask.execute();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

}
