package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;

public class HomeTest extends NoQTestCase {

	@Test
	public void homeFindsStoresAndOffersSignIn() {
		NoQActivity home = start(NoQActivity.class);
		assertEquals("Sign in", ((Button) home.findViewById(R.id.btn_signin)).getText().toString());
		assertEquals(3, noq().getStores().size());
	}
}
