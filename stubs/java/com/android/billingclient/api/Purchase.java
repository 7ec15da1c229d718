// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase
{
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged = false;

    Purchase (String productId, String purchaseToken, int purchaseState)
    {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts()
    {
        return Collections.singletonList (productId);
    }

    public String getSku()
    {
        return productId;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    public @interface PurchaseState
    {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult
    {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult (BillingResult billingResult, List<Purchase> purchasesList)
        {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode()
        {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList()
        {
            return purchasesList;
        }
    }
}
