/*
 * Walks an order from the cart through the verify and PIN screens to FinalOrder and the order
 * view, using the signIn and tap helpers of MemberTestCase. confirm signs in, fetches the first
 * product of a category from the service, adds it to the cart and follows the place-order button
 * to VerifyOrderActivity. pinScreen presses that screen's button to reach the PIN screen. Tests
 * check paid and free totals and the three-wrong-PIN limit. They also check that a placed order
 * empties the cart while a refused or failed one keeps it.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaceOrderTest extends MemberTestCase {

	@Test
	public void placedOrderIsShownAndEmptiesCart() throws Exception {
		VerifyOrderActivity verify = confirm(101, "Coffee", false);
		assertEquals("$3.80", text(verify, R.id.order_total));
		PinVerificationActivity pin = pinScreen(verify);
		tap(pin, "1234");
		FinalOrder sending = follow(nextStarted(pin));
		ShowOrderActivity shown = follow(nextStarted(sending));
		assertTrue(noq().getCart(101).isEmpty());
		assertEquals("Your order will be ready for pickup at:", text(shown, R.id.order_available_prompt));
	}

	@Test
	public void threeWrongPinsGoHomeAndRefusedOrFailedOrderKeepsCart() throws Exception {
		VerifyOrderActivity verify = confirm(102, "Burgers", true);
		// The product is marked free, so the total is $0.00.
		assertEquals("$0.00", text(verify, R.id.order_total));
		PinVerificationActivity pin = pinScreen(verify);
		// After two wrong PINs the screen stays open with a retry prompt. The third wrong PIN
		// sends the user to NoQActivity with FLAG_ACTIVITY_CLEAR_TOP.
		tap(pin, "1111");
		tap(pin, "2222");
		assertEquals("Incorrect PIN, please try again.", text(pin, R.id.textview_pin_entry_prompt));
		assertNull(nextStarted(pin));
		tap(pin, "3333");
		Intent home = nextStarted(pin);
		assertEquals(NoQActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		pin = pinScreen(verify);
		tap(pin, "1234");
		FinalOrder refused = follow(nextStarted(pin));
		// A refusal finishes FinalOrder without opening the order view and shows the service's
		// reason in a toast.
		assertTrue(refused.isFinishing());
		assertNull(nextStarted(refused));
		assertEquals("Order not placed: Not enough loyalty points for a free Classic Burger", ShadowToast.getTextOfLatestToast());
		// Stopping the stub makes the next submission fail with an error toast instead of a
		// refusal, and the single cart item remains.
		service.stop();
		pin = pinScreen(verify);
		tap(pin, "1234");
		FinalOrder failed = follow(nextStarted(pin));
		assertTrue(failed.isFinishing() && ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
		assertEquals(1, noq().getCart(102).size());
	}

	private VerifyOrderActivity confirm(int storeId, String category, boolean free) throws Exception {
		signIn("alex@example.com", "1234");
		AppProduct product = ((AppProduct[]) WebServices.httpGet("GetStoreProducts", Arrays.asList(new BasicNameValuePair(
				"storeId", "" + storeId), new BasicNameValuePair("category", "\"" + category + "\"")), AppProduct[].class))[0];
		product.setMakeItFree(free);
		noq().addToCart(storeId, product);
		OrderActivity cart = start(OrderActivity.class, new Intent(noq(), OrderActivity.class).putExtra("storeId", storeId));
		cart.findViewById(R.id.button_place_order).performClick();
		return follow(nextStarted(cart));
	}

	private PinVerificationActivity pinScreen(VerifyOrderActivity verify) throws Exception {
		verify.findViewById(R.id.button_place_order).performClick();
		return follow(nextStarted(verify));
	}
}
