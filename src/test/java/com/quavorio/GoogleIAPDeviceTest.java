/*
 * Exercises GoogleIAPDevice with PRODUCTS, which maps numeric productIds to store product ids. The
 * store's answers are played either by idling the main looper or by calling the device's billing
 * callbacks directly. Purchase outcomes are recorded by EngineShadows.IAP and reach it through
 * update, so pumpOutcomes alternates the looper and update. Consumed purchases are stored, so new
 * devices on the same activity see them as pending until they are finished. A separate activity
 * checks that destroying it runs the device's destroy.
 */
package com.quavorio;

import static com.quavorio.EngineShadows.shadow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.quavorio.GoogleIAPDevice.PurchaseOutcome;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPDeviceTest {
    /**
     * init rejects both malformed XML and a productId that isn't a number, as the init test shows.
     */
    static final String PRODUCTS = "<inAppPurchases>"
            + "<inAppPurchase productId=\"1\" androidProductId=\"coins_small\"/>"
            + "<inAppPurchase productId=\"2\" androidProductId=\"coins_large\"/>"
            + "</inAppPurchases>";

    /** The AppsFlyer SDK's implementation class, which logs the events. */
    @Implements(className = "com.appsflyer.internal.AFa1eSDK")
    public static class ShadowAppsFlyer {
        /**
         * Static and overwritten on each event, so it holds only the values of the most recent
         * one.
         */
        static Map<String, Object> lastEvent;

        @Implementation
        protected void logEvent(Context context, String name, Map<String, Object> values) {
            lastEvent = values;
        }
    }

    private MainActivity activity;
    private GoogleIAPDevice iap;
    private EngineShadows.IAP engine;

    @Before
    public void startWithProducts() throws Exception {
        activity = EngineShadows.start();
        iap = activity.iapDevice;
        engine = shadow(iap);
        assertTrue(iap.init(PRODUCTS));
    }

    /** Lets the store answer, then the engine's update() until n outcomes have arrived. */
    private void pumpOutcomes(int n) {
        // Makes at most ten passes. Each runs queued main-looper work, then a 16 ms update that
        // can deliver outcomes.
        for (int i = 0; i < 10 && engine.purchases.size() < n; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            iap.update(16);
        }
        assertEquals(n, engine.purchases.size());
    }

    private void assertOutcome(int index, int productId, PurchaseOutcome outcome) {
        assertArrayEquals(new int[] {productId, outcome.ordinal()}, engine.purchases.get(index));
    }

    static Purchase paid(String sku, String signature) throws Exception {
        // For example, paid("coins_small", s) has orderId "order-coins_small", which is the
        // receipt id the consume test expects.
        return new Purchase("{\"orderId\":\"order-" + sku + "\",\"productIds\":[\"" + sku
                + "\"],\"purchaseState\":1,\"purchaseToken\":\"token-" + sku + "\"}", signature);
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass isn't
     * found.
     */
    private static Object field(Object object, String name) throws ReflectiveOperationException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void initLoadsProductsFromTheStore() {
        assertTrue(iap.isLoaded());
        assertEquals("€0.99", iap.getPrice(1));
        assertEquals("Description of coins_large", iap.getDescription(2));
        // A productId absent from PRODUCTS gives "Not Available".
        assertEquals("Not Available", iap.getPrice(3));

        assertFalse(new GoogleIAPDevice(activity).init("<inAppPurchases><inAppPurchase productId=\"1\">"));
        assertFalse(new GoogleIAPDevice(activity).init(PRODUCTS.replace("\"2\"", "\"two\"")));
    }

    @Test
    public void purchaseOutcomesArriveThroughUpdate() {
        iap.startPurchase(1);
        iap.startPurchase(2);
        iap.startPurchase(9);
        pumpOutcomes(3);
        // Outcomes arrive in a different order from the starts: 2 is reported in progress, 9 (not
        // a configured product) fails and 1 is cancelled.
        assertOutcome(0, 2, PurchaseOutcome.PurchaseInProgress);
        assertOutcome(1, 9, PurchaseOutcome.Failed);
        assertOutcome(2, 1, PurchaseOutcome.Cancelled);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a new purchase ends NetworkUnavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        iap.startPurchase(1);
        pumpOutcomes(4);
        assertOutcome(3, 1, PurchaseOutcome.NetworkUnavailable);
    }

    @Test
    public void purchaseWithABadSignatureFails() throws Exception {
        iap.startPurchase(1);
        // The signature string is expected to fail verification, and the failed purchase isn't
        // left pending.
        iap.onPurchasesUpdated(new BillingResult(0), List.of(paid("coins_small", "bm90IHNpZ25lZA==")));
        pumpOutcomes(1);
        assertOutcome(0, 1, PurchaseOutcome.Failed);
        assertEquals(0, iap.getNumPendingPurchases());
    }

    @Test
    @Config(shadows = ShadowAppsFlyer.class)
    public void consumedPurchasesAreCountedSavedAndFinished() throws Exception {
        // Three successful consumes store three pending purchases. The event logged for the last
        // one carries its price, currency and order id.
        iap.onConsumeFinished(new BillingResult(0), "token", paid("coins_large", ""), false);
        iap.onConsumeFinished(new BillingResult(0), "token", paid("coins_large", ""), false);
        iap.onConsumeFinished(new BillingResult(0), "token", paid("coins_small", ""), false);
        assertEquals(0.99f, ShadowAppsFlyer.lastEvent.get("af_revenue"));
        assertEquals("EUR", ShadowAppsFlyer.lastEvent.get("af_currency"));
        assertEquals("order-coins_small", ShadowAppsFlyer.lastEvent.get("af_receipt_id"));

        GoogleIAPDevice restarted = new GoogleIAPDevice(activity);
        assertTrue(restarted.init(PRODUCTS));
        assertEquals(3, restarted.getNumPendingPurchases());
        assertEquals(1, restarted.getPendingPurchaseProductId(0));
        // Product 1 is at index 0 even though coins_small was consumed last.
        assertEquals(2, restarted.getPendingPurchaseProductId(2));
        // Between them, the three calls remove two entries. The second finishPurchase(1) finds no
        // product 1 left, leaving only product 2.
        restarted.finishPendingPurchase(2);
        restarted.finishPurchase(1);
        restarted.finishPurchase(1);
        assertEquals(1, restarted.getNumPendingPurchases());
        assertEquals(2, restarted.getPendingPurchaseProductId(0));

        // A third device sees the finished state, so finishing is stored too.
        GoogleIAPDevice again = new GoogleIAPDevice(activity);
        again.init(PRODUCTS);
        assertEquals(1, again.getNumPendingPurchases());
    }

    @Test
    public void failedConsumeReportsTheActivePurchase() throws Exception {
        iap.startPurchase(1);
        // A failed consume during the purchase of product 1 reports NetworkUnavailable for that
        // product and leaves nothing pending.
        iap.onConsumeFinished(new BillingResult(2), "token", paid("coins_small", ""), true);
        pumpOutcomes(1);
        assertOutcome(0, 1, PurchaseOutcome.NetworkUnavailable);
        assertEquals(0, iap.getNumPendingPurchases());
    }

    @Test
    public void failedQueryIsRetriedByUpdateAndDestroyEndsTheConnection() throws Exception {
        // A failed query sets needsRefresh, and the next update retries the query and clears it.
        iap.onPurchasesQueried(new BillingResult(6), null);
        assertEquals(true, field(iap, "needsRefresh"));
        iap.update(16);
        assertEquals(false, field(iap, "needsRefresh"));

        // A separate activity is built so that destroying its controller runs
        // MainActivity.onDestroy, which calls destroy on that activity's device only.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().iapDevice.init(PRODUCTS);
        BillingClient client = (BillingClient) field(controller.get().iapDevice, "billingClient");
        assertTrue(client.c());
        controller.destroy();
        assertFalse(client.c());
    }
}
