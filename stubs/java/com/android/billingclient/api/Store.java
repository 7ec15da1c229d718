// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store behind the client stand-in. It starts empty: no products, no purchases, and a billing flow
 * ends USER_CANCELED. Only a test's own calls add products and purchases or set the next answers.
 */
public final class Store
{
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<String> acknowledgedTokens = new ArrayList<>();
    private static int nextFlowResponse;
    private static int nextFlowPurchaseState;
    private static int nextAcknowledgeResponse;
    private static String nextAcknowledgeMessage;

    static
    {
        reset();
    }

    private Store() {}

    public static synchronized void reset()
    {
        prices.clear();
        purchases.clear();
        acknowledgedTokens.clear();
        nextFlowResponse = BillingClient.BillingResponseCode.USER_CANCELED;
        nextFlowPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        nextAcknowledgeResponse = BillingClient.BillingResponseCode.OK;
        nextAcknowledgeMessage = "";
    }

    public static synchronized void addProduct (String productId, String formattedPrice)
    {
        prices.put (productId, formattedPrice);
    }

    /** Adds a purchase (Purchase.PurchaseState PURCHASED or PENDING), not acknowledged, and returns it. */
    public static synchronized Purchase addPurchase (String productId, int purchaseState)
    {
        Purchase purchase = new Purchase (productId, "token-" + (purchases.size() + 1) + "-" + productId, purchaseState);
        purchases.add (purchase);
        return purchase;
    }

    /** The next billing flow's answer; with OK it adds a purchase of the flow's product in purchaseState. */
    public static synchronized void setNextFlowResult (int responseCode, int purchaseState)
    {
        nextFlowResponse = responseCode;
        nextFlowPurchaseState = purchaseState;
    }

    /** The next acknowledgePurchase answer; one that isn't OK leaves the purchase unacknowledged. */
    public static synchronized void setNextAcknowledgeResult (int responseCode, String debugMessage)
    {
        nextAcknowledgeResponse = responseCode;
        nextAcknowledgeMessage = debugMessage;
    }

    /** The token of each successful acknowledgePurchase call, in order. */
    public static synchronized List<String> acknowledgedTokens()
    {
        return new ArrayList<>(acknowledgedTokens);
    }

    static synchronized List<Purchase> purchases()
    {
        return new ArrayList<>(purchases);
    }

    static synchronized BillingResult acknowledge (String purchaseToken)
    {
        BillingResult result = new BillingResult (nextAcknowledgeResponse, nextAcknowledgeMessage);
        nextAcknowledgeResponse = BillingClient.BillingResponseCode.OK;
        nextAcknowledgeMessage = "";
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : purchases)
            {
                if (purchase.getPurchaseToken().equals (purchaseToken))
                    purchase.acknowledged = true;
            }
            acknowledgedTokens.add (purchaseToken);
        }
        return result;
    }

    static synchronized String price (String productId)
    {
        return prices.get (productId);
    }

    /** Ends a billing flow with the next flow result; with OK, the new purchase is added to bought. */
    static synchronized BillingResult flow (String productId, List<Purchase> bought)
    {
        BillingResult result = new BillingResult (nextFlowResponse, "");
        nextFlowResponse = BillingClient.BillingResponseCode.USER_CANCELED;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            bought.add (addPurchase (productId, nextFlowPurchaseState));
        return result;
    }
}
