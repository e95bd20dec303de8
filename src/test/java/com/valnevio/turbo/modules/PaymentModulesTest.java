/*
 * Tests the Alipay and Google Billing native modules through AppHost against a Play Billing client
 * that the test controls through PaidStore's static state. PaidStore.reset runs before the host
 * launches so that owned purchases and the last launched flow do not leak between tests. Results
 * are read from AppHost.Result. Purchase outcomes are also read from the events recorded in
 * ReactBridgeShadows.EVENTS, which reach JavaScript.
 */
package com.valnevio.turbo.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apphost.AppHost;
import apphost.ReactBridgeShadows;

import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentModulesTest {
  private AppHost host;

  @Before
  public void launch() {
    // Clears owned purchases and the recorded flow, since PaidStore keeps them in static fields
    // shared by all tests.
    PaidStore.reset();
    host = AppHost.launch();
  }

  private AppHost.Result billing(String method, Object... args) throws Exception {
    return host.call("NativeGoogleBilling", method, args);
  }

  private ReadableMap onlyEvent(String name) {
    // Exactly one event: a duplicate or extra event fails the test, not only a missing one.
    assertEquals(1, ReactBridgeShadows.EVENTS.size());
    assertEquals(name, ReactBridgeShadows.EVENTS.get(0).name);
    return (ReadableMap) ReactBridgeShadows.EVENTS.get(0).payload;
  }

  private static JavaOnlyMap product(String id, String type) {
    return JavaOnlyMap.of("id", id, "type", type);
  }

  @Test
  public void alipayReportsTheUnpaidResultAsAnEvent() throws Exception {
    // pay never settles its promise; the only result is the onPayment event.
    assertFalse(host.call("NativeAlipay", "pay", "app_id=1&biz_content=order").settled);
    ReadableMap payment = onlyEvent("onPayment");
    // The status and empty result are what the Alipay SDK gives back for an unpaid order in this
    // test setup.
    assertEquals("6001", payment.getString("resultStatus"));
    assertEquals("", payment.getString("result"));
  }

  @Test
  public void billingIsReadyOnlyAfterInit() throws Exception {
    assertEquals(false, billing("isReady").value);
    for (String method : new String[] {"queryProducts", "queryPendingPurchases", "purchase"}) {
      // Each method gets its own argument shape: purchase takes a product id, account and type,
      // queryProducts takes an array of id and type maps, and queryPendingPurchases takes a type.
      Object[] args = method.equals("purchase") ? new Object[] {"coins.100", "account", "inapp"}
          : new Object[] {method.equals("queryProducts") ? JavaOnlyArray.of(product("coins.100", "inapp")) : "inapp"};
      // Every billing call made before init rejects with BILLING_NOT_READY instead of reaching the
      // client.
      assertEquals("BILLING_NOT_READY", billing(method, args).code);
    }
    // isReady flips only after init resolves true, so callers must await init first.
    assertEquals(true, billing("init").value);
    assertEquals(true, billing("isReady").value);
  }

  @Test
  public void queryProductsMapsPricesAndReportsUnfetchedProductsFirst() throws Exception {
    billing("init");
    ReadableArray products = (ReadableArray) billing("queryProducts", JavaOnlyArray.of(
        product("coins.100", "inapp"), product("sub.monthly", "subs"), product("coins.100", "subs"))).value;
    assertEquals(2, products.size());
    assertEquals("$0.99", products.getMap(0).getString("price"));
    // A one-time product has no offers, so it has no tag key at all, not an empty array.
    assertFalse(products.getMap(0).hasKey("tag"));
    ReadableMap subscription = products.getMap(1);
    assertEquals("$4.99", subscription.getString("price"));
    // The subscription's cheapest offer is a free trial, so discountedPrice is Free while price
    // keeps the base $4.99.
    assertEquals("Free", subscription.getString("discountedPrice"));
    assertEquals(JavaOnlyArray.of("trial", "new-user").toArrayList(), subscription.getArray("tag").toArrayList());

    // The unfetched product is reported as the first event, before anything else the query emits.
    assertEquals("onQueryProductsError", ReactBridgeShadows.EVENTS.get(0).name);
    ReadableMap unfetched = ((ReadableArray) ReactBridgeShadows.EVENTS.get(0).payload).getMap(0);
    assertEquals("coins.100", unfetched.getString("productId"));
    assertEquals("subs", unfetched.getString("type"));
  }

  @Test
  public void pendingPurchasesAreEmptyWhileUnpaidThenOnlyPurchasedOnes() throws Exception {
    billing("init");
    // With nothing owned the query resolves an empty array, not null.
    assertEquals(0, ((ReadableArray) billing("queryPendingPurchases", "subs").value).size());

    PaidStore.own("subs", PaidStore.purchase("sub.monthly", PurchaseState.PURCHASED),
        PaidStore.purchase("sub.yearly", PurchaseState.PENDING));
    PaidStore.own("inapp", PaidStore.purchase("coins.100", PurchaseState.PURCHASED));
    ReadableArray subs = (ReadableArray) billing("queryPendingPurchases", "subs").value;
    // Only the purchased subscription comes back; the inapp purchase is excluded because the query
    // asks for one type only.
    assertEquals(1, subs.size());
    assertEquals("token-sub.monthly", subs.getMap(0).getString("purchaseToken"));
    // PaidStore builds the token and signature as token- and signature- plus the product id, so
    // these values tie the result to sub.monthly.
    assertEquals("signature-sub.monthly", subs.getMap(0).getString("signatureData"));
    assertTrue(subs.getMap(0).getBoolean("subscription"));
    ReadableArray inapp = (ReadableArray) billing("queryPendingPurchases", "inapp").value;
    // The flag follows the queried type: false for inapp, true for subs.
    assertFalse(inapp.getMap(0).getBoolean("subscription"));
  }

  @Test
  public void purchaseLaunchesTheFlowWithTheCheapestOffer() throws Exception {
    billing("init");
    // A blank account rejects with code -1 before any product lookup.
    assertEquals("-1", billing("purchase", "sub.monthly", "  ", "subs").code);
    // An unknown product rejects with code 0, and neither rejection launches a flow.
    assertEquals("0", billing("purchase", "sub.unknown", "account", "subs").code);
    assertNull("no flow was launched", PaidStore.launched());

    // An account with spaces around it is accepted, unlike a blank one.
    assertEquals(true, billing("purchase", "sub.monthly", " account ", "subs").value);
    // The subscription flow carries the trial offer's token, its cheapest offer.
    assertArrayEquals(new String[] {"sub.monthly", "sub.monthly.trial"}, PaidStore.launched());
    assertEquals(true, billing("purchase", "coins.100", "account", "inapp").value);
    // A one-time product has no offer, so its flow has a null offer token.
    assertArrayEquals(new String[] {"coins.100", null}, PaidStore.launched());
    // Launching a flow only resolves true; no purchase event appears until the store delivers one.
    assertTrue("the user left the flow: unpaid", ReactBridgeShadows.EVENTS.isEmpty());
  }

  @Test
  public void aDeliveredPurchaseBecomesAnEventOnlyWhenPurchased() throws Exception {
    billing("init");
    // A pending purchase sent to the listener emits nothing, so JavaScript is not told about money
    // that has not arrived.
    PaidStore.deliver(PaidStore.purchase("sub.monthly", PurchaseState.PENDING));
    assertTrue(ReactBridgeShadows.EVENTS.isEmpty());
    // The same product once purchased emits one onQueryPurchaseResult event carrying its token.
    PaidStore.deliver(PaidStore.purchase("sub.monthly", PurchaseState.PURCHASED));
    ReadableMap purchase = onlyEvent("onQueryPurchaseResult");
    assertTrue(purchase.getBoolean("subscription"));
    assertEquals("token-sub.monthly", purchase.getString("purchaseToken"));
    // Cleared so that onlyEvent sees only the next delivery.
    ReactBridgeShadows.EVENTS.clear();
    PaidStore.deliver(PaidStore.purchase("coins.100", PurchaseState.PURCHASED));
    // A delivered inapp purchase is marked as not a subscription.
    assertFalse(onlyEvent("onQueryPurchaseResult").getBoolean("subscription"));
  }
}
