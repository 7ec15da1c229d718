/*
 * Drives the activity's shop calls against the in-process Store and reads what the engine was
 * told: prices, restored purchases, the outcome of each purchase flow and acknowledgement errors.
 * Store is static, so setUp resets it along with the engine log before launching, then offers two
 * priced products. A purchase is acknowledged even before appLoaded, but reported to the engine
 * only after it.
 */
package com.selmetra.cubasisle3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.Store;

import engine.Engine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J20 to J23: prices, restore, buying and acknowledging, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
    private ActivityController<? extends Activity> controller;
    private AndroidActivity activity;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        // Resetting before launch keeps purchases and queued results of an earlier test from
        // reaching this activity.
        Store.reset();
        controller = App.launch (null);
        activity = (AndroidActivity) controller.get();
        Store.addProduct ("pro", "9,99 €");
        Store.addProduct ("fx", "2,99 €");
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    @Test
    public void pricesAndRestoredPurchases()
    {
        activity.queryShopProducts (new String[] { "pro", "fx" });
        // The engine gets ids and prices as two parallel lists in the order they were queried.
        assertArrayEquals (new Object[] { Arrays.asList ("pro", "fx"), Arrays.asList ("9,99 €", "2,99 €") }, Engine.last ("shopReceivedPrices"));

        activity.restoreShopPurchases();
        // A restore with nothing bought still reports, with an empty list and true as the second
        // argument; the purchase reports further down carry false there instead.
        assertArrayEquals (new Object[] { Collections.emptyList(), true }, Engine.last ("shopPurchasedProducts"));
        Store.addPurchase ("fx", PurchaseState.PURCHASED);
        activity.restoreShopPurchases();
        assertArrayEquals (new Object[] { Arrays.asList ("fx"), true }, Engine.last ("shopPurchasedProducts"));
    }

    @Test
    public void buyingReportsEachOutcome()
    {
        activity.queryShopProducts (new String[] { "pro", "fx" });

        // Before the engine is loaded, a purchase is acknowledged but not reported.
        Store.setNextFlowResult (BillingResponseCode.OK, PurchaseState.PURCHASED);
        activity.purchaseProduct ("fx");
        // Store counts acknowledged tokens, so one token means this purchase was acknowledged
        // although no engine report followed.
        assertEquals (1, Store.acknowledgedTokens().size());
        assertTrue (Engine.calls ("shopPurchasedProducts").isEmpty());

        AndroidActivity.appLoaded ("1");
        Store.setNextFlowResult (BillingResponseCode.OK, PurchaseState.PURCHASED);
        activity.purchaseProduct ("pro");
        assertArrayEquals (new Object[] { Arrays.asList ("pro"), false }, Engine.last ("shopPurchasedProducts"));
        assertEquals (2, Store.acknowledgedTokens().size());

        // The reset also empties the acknowledged tokens, so the checks below count only what
        // happens after this point.
        Store.reset();
        Store.setNextFlowResult (BillingResponseCode.OK, PurchaseState.PENDING);
        activity.purchaseProduct ("pro");
        assertArrayEquals (new Object[] { Arrays.asList ("pro") }, Engine.last ("shopPurchasePending"));

        Store.setNextFlowResult (BillingResponseCode.ITEM_ALREADY_OWNED, PurchaseState.UNSPECIFIED_STATE);
        activity.purchaseProduct ("fx");
        // ITEM_ALREADY_OWNED carries no purchase list, yet the product is still reported as
        // bought, with false as for a normal purchase.
        assertArrayEquals (new Object[] { Arrays.asList ("fx"), false }, Engine.last ("shopPurchasedProducts"));

        // No flow result is queued for the next purchase, so it ends as USER_CANCELED per the
        // launchBillingFlow comment; a cancel must give neither a report nor an error.
        int reported = Engine.calls ("shopPurchasedProducts").size();
        activity.purchaseProduct ("fx");
        assertEquals (reported, Engine.calls ("shopPurchasedProducts").size());
        assertTrue (Engine.calls ("shopPurchaseErrorOccurred").isEmpty());

        Store.setNextFlowResult (BillingResponseCode.SERVICE_UNAVAILABLE, PurchaseState.UNSPECIFIED_STATE);
        activity.purchaseProduct ("fx");
        assertEquals (1, Engine.calls ("shopPurchaseErrorOccurred").size());
        // Acknowledged tokens stay empty because, since the reset, no flow ended with OK and a
        // purchased state: pending, already owned and failed flows acknowledge nothing.
        assertTrue (Store.acknowledgedTokens().isEmpty());
    }

    @Test
    public void pendingPurchasesAreAcknowledgedOnce()
    {
        // The purchase exists before the engine is loaded, so appLoaded itself must find it,
        // acknowledge it and report it.
        String token = Store.addPurchase ("pro", PurchaseState.PURCHASED).getPurchaseToken();
        AndroidActivity.appLoaded ("1");
        assertEquals (Arrays.asList (token), Store.acknowledgedTokens());
        assertArrayEquals (new Object[] { Arrays.asList ("pro"), false }, Engine.last ("shopPurchasedProducts"));
        // A later resume queries purchases again but must not acknowledge the same token a second
        // time.
        controller.pause().resume();
        assertEquals (1, Store.acknowledgedTokens().size());

        Store.addPurchase ("fx", PurchaseState.PURCHASED);
        Store.setNextAcknowledgeResult (BillingResponseCode.SERVICE_UNAVAILABLE, "store busy");
        controller.pause().resume();
        // A failed acknowledgement passes the message given with the store's result on to the
        // engine.
        assertArrayEquals (new Object[] { "store busy" }, Engine.last ("shopAcknowledgeErrorOccurred"));

        Store.addPurchase ("kit", PurchaseState.PURCHASED);
        Store.setNextAcknowledgeResult (BillingResponseCode.ERROR, "internal");
        controller.pause().resume();
        assertEquals (1, Engine.calls ("shopAcknowledgeErrorOccurred").size());
        // A failure with ERROR adds no second error report, and the acknowledged tokens still hold
        // only the first purchase.
        assertEquals (1, Store.acknowledgedTokens().size());
    }
}
