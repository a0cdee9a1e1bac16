/*
 * Robolectric tests of the purchase path, driven by command lines as the game's scripts would send
 * them, each checking the last Unity message or the dialog shown. The host's store decides through
 * setPaid whether a purchase is paid, and the test server supplies catalog prices and payloads.
 * They cover the product list, paid and unpaid purchases, consuming owned items, missing billing,
 * payload errors with retries, and owned items with a payload the server never issued.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;

import jp.co.jalmevik.android.plugin.net.HttpRequest;
import jp.co.jalmevik.crosssummoner.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.DeviceUuid;
import unnamed.Purchase;
import unnamed.PurchaseManager;

public class BillingTest extends PluginTest {
	static final String STONE1 = "jp.co.jalmevik.crosssummoner.stone1";

	void initPurchase() throws Exception {
		// Registers the callback names for list, buy and consume results, success before error for
		// each.
		host.line("initPurchase OnList OnListError OnBuy OnBuyError OnConsume OnConsumeError");
	}

	/** An item that the store sold earlier and the game has not applied yet. */
	void ownedByStore(String sku, String payload) throws Exception {
		store(true);
		Intent screen = new Intent().putExtra("packageName", activity.getPackageName()).putExtra("sku", sku).putExtra("developerPayload", payload);
		host.store.answer(screen, new Intent());
	}

	void store(boolean paid) {
		host.store.setPaid(paid);
	}

	@Test
	public void productListHasPricesInTheDeviceCurrency() throws Exception {
		initPurchase();
		host.line(INIT);
		host.line("getProductList");
		// Strips the "Game.OnList(" wrapper to parse the JSON array it carries.
		JSONObject first = new JSONArray(last().replaceFirst("^Game\\.OnList\\((.*)\\)$", "$1")).getJSONObject(0);
		assertEquals(STONE1, first.getString("Identifier"));
		assertEquals("魔法石1個", first.getString("Title"));
		assertEquals("120", first.getString("price2"));
		// The formatted price puts a non-digit currency mark before 120, while price2 is the bare
		// integer.
		assertTrue(first.getString("price").matches("\\D+120"));
	}

	@Test
	public void aPriceThatIsNoIntegerFailsTheList() throws Exception {
		// A price of "1.5" makes the whole list fail; the finally block removes the entry so other
		// tests see the usual catalog.
		UnityHost.server.catalog.put("half", new String[] { "半端", "1.5", "1" });
		try {
			initPurchase();
			host.line(INIT);
			host.line("getProductList");
		} finally {
			UnityHost.server.catalog.remove("half");
		}
		assertEquals("Game.OnListError(error)", last());
	}

	@Test
	public void unpaidPurchaseEndsCanceled() throws Exception {
		initPurchase();
		login();
		host.line("googlePurchase " + STONE1);
		assertEquals("Game.OnBuyError(User canceled)", last());
	}

	@Test
	public void paidPurchaseIsAppliedThenConsumed() throws Exception {
		store(true);
		initPurchase();
		login();
		host.line("googlePurchase " + STONE1);
		assertEquals("Game.OnBuy(1,120)", last());
		// After the item is applied nothing stays owned in the store, which shows it was consumed.
		assertTrue(host.store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void consumeProductAppliesOwnedItems() throws Exception {
		initPurchase();
		login();
		// A payload fetched from the server for this user makes the owned item one the game
		// accepts.
		String answer = new HttpRequest(activity, new Handler()).post(UnityHost.server.url() + "/purchase/andutl",
				"social_id=" + DeviceUuid.getUUID(activity) + "&utl=1");
		ownedByStore("jp.co.jalmevik.crosssummoner.stone5", new JSONObject(answer).getString("Vals"));
		host.line("consumeProduct");
		assertEquals("Game.OnConsume(5,480)", last());
		// The first call used up the owned item, so the second finds the inventory empty.
		host.line("consumeProduct");
		assertEquals("Game.OnConsumeError(inventory is empty)", last());
	}

	@Test
	public void purchaseWithoutBillingShowsNotSupported() throws Exception {
		// Binding to the billing service fails, so setup reports billing as unsupported.
		shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		initPurchase();
		login();
		host.line("googlePurchase " + STONE1);
		assertEquals(activity.getString(R.string.billing_not_supported_message), message(dialog()));
		host.line("!button positive");
		assertEquals("Game.OnBuyError(not billing supported)", last());
	}

	@Test
	public void payloadErrorDialogClosesRetriesAndOffersRestartAfterFourRetries() throws Exception {
		initPurchase();
		host.line(INIT); // not logged in: the server gives no payload
		host.line("googlePurchase " + STONE1);
		assertEquals(activity.getString(R.string.network_error_message), message(dialog()));
		host.line("!button negative");
		assertEquals("Game.OnBuyError(payload error)", last());

		host.line("googlePurchase " + STONE1);
		// Each of four retries shows the network error again; after them the restart offer
		// appears.
		for (int retry = 0; retry < 4; retry++) {
			assertEquals(activity.getString(R.string.network_error_message), message(dialog()));
			host.line("!button positive");
		}
		assertEquals(activity.getString(R.string.purchase_server_restart_message), message(dialog()));
		host.line("!button positive");
		assertEquals("Game.OnBuyError(payload error)", last());
		// Accepting the restart offer starts an ACTION_MAIN activity.
		assertEquals(Intent.ACTION_MAIN, started().getAction());
	}

	@Test
	public void ownedItemWithAPayloadTheServerNeverIssuedShowsTheApplyEffectError() throws Exception {
		// The item is made owned while the store is paid, then store(false), so the new purchase
		// is answered with Item Already Owned.
		ownedByStore(STONE1, "forged");
		store(false);
		initPurchase();
		login();
		host.line("googlePurchase " + STONE1);
		assertEquals("Game.OnBuyError(Item Already Owned)", last());
		assertEquals(activity.getString(R.string.buyOwned_error_message), message(dialog()));
		host.line("!button positive");
		assertEquals(activity.getString(R.string.applyEffect_error_message), message(dialog()));
		host.line("!button negative");
		assertEquals("Game.OnBuyError(applyeffect error)", last());
	}

	@Test
	public void purchaseOfAnotherProductThanThePayloadsIsDropped() throws Exception {
		initPurchase();
		login();
		PurchaseManager manager = new PurchaseManager(activity);
		// The payload "unknown" was never issued by the server.
		manager.continueApplyEffectToServer(new Purchase("inapp", "{\"productId\":\"" + STONE1 + "\",\"developerPayload\":\"unknown\",\"purchaseToken\":\"t\"}", "s"));
		host.settle();
		// The purchase is dropped without a message or dialog, so the login message is still the
		// last.
		assertTrue(last().startsWith("Game.OnLogin("));
		assertNull(dialog());
	}
}
