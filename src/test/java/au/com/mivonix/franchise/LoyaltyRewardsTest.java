/*
 * Walks the rewards and loyalty flows from the home screen. These cover a chosen store's coupons,
 * the loyalty cards with their ticks and their ORDER or REDEEM button, and the products screen,
 * where adding an item may offer paying or redeeming a free one. Tests move between screens by
 * taking each started intent with nextStarted and starting it with follow. Some first rewrite the
 * served data with serveDataWith to set points or product details. Cart contents and totals are
 * then read back from the app by store id.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppProduct;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoyaltyRewardsTest extends NoQTestCase {

	private NoQActivity homeSignedIn() throws Exception {
		NoQActivity home = start(NoQActivity.class);
		signIn();
		return home;
	}

	private Intent tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches views whose text contains the string, ignoring case, and clicks the first one;
		// it throws if none matches.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle();
		return nextStarted(a);
	}

	private void clickId(ListView list, long id) {
		// Clicks by item id (store or coupon id) rather than by position, for every row carrying
		// that id, then idles once.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == id)
				list.performItemClick(list.getChildAt(i), i, id);
		idle();
	}

	/**
	 * Counts a tick as set when its image was made from btn_bg_set.
	 */
	private int ticksOn(View card) {
		ViewGroup ticks = card.findViewById(R.id.layout_card_ticks);
		int on = 0;
		for (int i = 0; i < ticks.getChildCount(); i++)
			if (shadowOf(((ImageView) ticks.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.btn_bg_set)
				on++;
		return on;
	}

	/** Taps the add button of the list's row; true when the pay-or-redeem dialog came up. */
	private boolean add(LoyaltyProductsActivity products, int row, int choice) {
		// Keeping the latest dialog shows whether the add button opened a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		ListView list = products.findViewById(R.id.list_view_products);
		list.getChildAt(row).findViewById(R.id.button_product_add).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No new dialog means the item went straight into the cart, and choice is ignored; that is
		// why callers pass 0.
		if (dialog == before)
			return false;
		View chosen = dialog.findViewById(choice);
		// The chosen option's content description must match the label beside it, which is the
		// second child of its parent.
		assertEquals(chosen.getContentDescription(), ((TextView) ((ViewGroup) chosen.getParent()).getChildAt(1)).getText());
		chosen.performClick();
		idle();
		return true;
	}

	@Test
	public void rewardsRedeemACouponOnce() throws Exception {
		NoQActivity home = homeSignedIn();
		Intent tabs = tap(home, "Rewards");
		// Tapping Rewards while signed in starts an intent flagged rewardsWorkFlow. Its extras are
		// copied onto an intent that starts StoresListActivity directly.
		assertTrue(tabs.getBooleanExtra("rewardsWorkFlow", false));
		StoresListActivity stores = start(StoresListActivity.class,
				new Intent(home, StoresListActivity.class).putExtras(tabs));
		// Choosing store 101 opens that store's rewards.
		clickId((ListView) stores.findViewById(R.id.listView1), 101);
		RewardsActivity rewards = follow(nextStarted(stores));
		ListView coupons = rewards.findViewById(R.id.rewards_listview);
		assertEquals(2, coupons.getCount());
		assertEquals("Free cookie", ((TextView) coupons.getChildAt(0).findViewById(R.id.rewards_name)).getText().toString());
		// Coupon id 1 redeems once; a second click is refused.
		clickId(coupons, 1);
		assertEquals("Coupon redeemed", ShadowToast.getTextOfLatestToast());
		clickId(coupons, 1);
		assertEquals("This coupon has already been used or is no longer available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loyaltyAndRewardsNeedSignIn() throws Exception {
		NoQActivity home = start(NoQActivity.class);
		tap(home, "Rewards");
		assertEquals("Please log-in to access rewards", ShadowToast.getTextOfLatestToast());
		// Signed out, the rewards screen closes as soon as it starts, and so does the loyalty
		// screen reached from its tab.
		assertTrue(start(RewardsActivity.class).isFinishing());
		assertTrue(follow(tap(home, "Loyalty")).isFinishing());
		assertEquals("Please log in to view Loyalty", ShadowToast.getTextOfLatestToast());
	}

	/** Coffee 3 of 5 points: ORDER; Burgers 16 of 8: no ticks, REDEEM twice from the second card. */
	@Test
	public void loyaltyCardsTicksAndSecondCardRedeems() throws Exception {
		// Swaps the served points from Coffee 7 and Burgers 3 to Coffee 3 and Burgers 16.
		serveDataWith("\"Points\": {\"1\": 7, \"2\": 3}", "\"Points\": {\"1\": 3, \"2\": 16}");
		LoyaltyCardActivity cards = follow(tap(homeSignedIn(), "Loyalty"));
		ViewPager pager = cards.findViewById(R.id.pager);
		Button button = cards.findViewById(R.id.loyalty_redeem_order);
		assertEquals(3, ticksOn(pager.getChildAt(0)));
		assertEquals(0, ticksOn(pager.getChildAt(1)));
		assertEquals(8, ((ViewGroup) pager.getChildAt(1).findViewById(R.id.layout_card_ticks)).getChildCount());
		// The button follows the card in view: ORDER while Coffee is short of its 5, REDEEM once
		// the Burgers card with enough points is shown.
		assertEquals("ORDER", button.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("REDEEM", button.getText().toString());
		button.performClick();
		Intent next = nextStarted(cards);
		// The intent carries the card's loyalty id 2 and its position 1 in the pager.
		assertEquals(2, next.getIntExtra("loyaltyId", 0));
		assertEquals(1, next.getIntExtra("loyaltyIndex", 0));
		LoyaltyListActivity list = follow(next);
		ListView stores = list.findViewById(R.id.listView1);
		// Only store 102 takes this card.
		assertEquals(1, stores.getCount());
		clickId(stores, 102);
		LoyaltyProductsActivity products = follow(nextStarted(list));
		assertTrue(add(products, 0, R.id.image_dialog_payment_redeem));
		assertTrue(add(products, 1, R.id.image_dialog_payment_redeem));
		// 16 points at 8 per reward give two free items, so the third add opens no dialog and goes
		// in at full price.
		assertFalse(add(products, 0, 0));
		List<AppProduct> cart = noq().getCart(102);
		assertTrue(cart.get(0).isMakeItFree() && cart.get(1).isMakeItFree() && !cart.get(2).isMakeItFree());
		assertEquals(9.9, noq().getCartTotal(102), 0.001);
		// The cart button counts all lines, free ones included.
		assertEquals("3 items", ((Button) products.findViewById(R.id.cart_total)).getText().toString());
	}

	/** One store held: the card opens its products, free option offered; a row with no description shows its extra. */
	@Test
	public void oneStoreCardOpensProductsWithRedeem() throws Exception {
		// Drops the first product's description and marks its Full cream extra as selected, so the
		// row must show that extra instead.
		serveDataWith("\"Description\": \"Double shot with silky milk\", ", "",
				"\"Full cream\", \"Price\": 0,", "\"Full cream\", \"Price\": 0, \"Selected\": true,");
		LoyaltyCardActivity cards = follow(tap(homeSignedIn(), "Loyalty"));
		// Leaving only store 101 in the app's list makes the card go straight to that store's
		// products instead of a store list.
		noq().getStores().removeIf(store -> store.getId() != 101);
		((ViewPager) cards.findViewById(R.id.pager)).getChildAt(0).performClick();
		Intent next = nextStarted(cards);
		assertEquals(101, next.getIntExtra("storeId", 0));
		assertEquals(1, next.getIntExtra("loyaltyId", 0));
		LoyaltyProductsActivity products = follow(next);
		ListView list = products.findViewById(R.id.list_view_products);
		// A row without a description lists its selected extra after "Add:".
		assertEquals("Add: Full cream", ((TextView) list.getChildAt(0).findViewById(R.id.text_product_description)).getText().toString().trim());
		assertTrue(add(products, 0, R.id.image_dialog_payment_redeem));
	}

	/** Coffee 7 of 5 points: one free coffee, then pay or redeem no longer offered. */
	@Test
	public void loyaltyProductsPayOrRedeemIntoCart() throws Exception {
		LoyaltyCardActivity cards = follow(tap(homeSignedIn(), "Loyalty"));
		Button button = cards.findViewById(R.id.loyalty_redeem_order);
		// The default data holds Coffee 7 of 5, so the first card offers REDEEM.
		assertEquals("REDEEM", button.getText().toString());
		button.performClick();
		LoyaltyListActivity list = follow(nextStarted(cards));
		clickId((ListView) list.findViewById(R.id.listView1), 101);
		LoyaltyProductsActivity products = follow(nextStarted(list));
		assertEquals(2, ((ListView) products.findViewById(R.id.list_view_products)).getCount());
		// Paying for row 1 leaves the reward unused, so row 0 still offers it and is redeemed.
		assertTrue(add(products, 1, R.id.image_dialog_payment_payment));
		assertTrue(add(products, 0, R.id.image_dialog_payment_redeem));
		// 7 points cover only one reward of 5, so no further dialog comes up and the third item is
		// paid for.
		assertFalse(add(products, 0, 0));
		List<AppProduct> cart = noq().getCart(101);
		// The cart keeps the order items were added in, so the paid Cappuccino from row 1 comes
		// first.
		assertEquals("Cappuccino", cart.get(0).getName());
		assertTrue(!cart.get(0).isMakeItFree() && cart.get(1).isMakeItFree() && !cart.get(2).isMakeItFree());
		assertEquals(8.3, noq().getCartTotal(101), 0.001);
	}
}
