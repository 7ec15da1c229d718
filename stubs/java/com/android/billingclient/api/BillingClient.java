// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient
{
    private final PurchasesUpdatedListener listener;

    private BillingClient (PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder (Context context)
    {
        return new Builder();
    }

    public void startConnection (BillingClientStateListener stateListener)
    {
        // Reports OK at once on the calling thread; the real client binds to the Play Store
        // service and answers later, possibly with an error.
        stateListener.onBillingSetupFinished (ok());
    }

    public void queryProductDetailsAsync (QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            String price = Store.price (product.productId);
            if (price != null)
                details.add (new ProductDetails (product.productId, price));
        }
        responseListener.onProductDetailsResponse (ok(), details);
    }

    public void querySkuDetailsAsync (SkuDetailsParams params, SkuDetailsResponseListener responseListener)
    {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus)
        {
            String price = Store.price (sku);
            if (price != null)
                details.add (new SkuDetails (sku, price));
        }
        responseListener.onSkuDetailsResponse (ok(), details);
    }

    public void queryPurchasesAsync (String productType, PurchasesResponseListener responseListener)
    {
        responseListener.onQueryPurchasesResponse (ok(), Store.purchases());
    }

    public void queryPurchasesAsync (QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        queryPurchasesAsync (params.productType, responseListener);
    }

    public Purchase.PurchasesResult queryPurchases (String skuType)
    {
        return new Purchase.PurchasesResult (ok(), Store.purchases());
    }

    /** Ends the flow at once with the store's next flow result (USER_CANCELED unless a test set another). */
    public BillingResult launchBillingFlow (Activity activity, BillingFlowParams params)
    {
        List<Purchase> bought = new ArrayList<>();
        BillingResult result = Store.flow (params.productId, bought);
        listener.onPurchasesUpdated (result, result.getResponseCode() == BillingResponseCode.OK ? bought : null);
        // Always OK, and only after the listener has already run; the real client returns the
        // launch's own result and reports the purchase later from its purchase screen.
        return ok();
    }

    public void acknowledgePurchase (AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
    {
        responseListener.onAcknowledgePurchaseResponse (Store.acknowledge (params.purchaseToken));
    }

    private static BillingResult ok()
    {
        return new BillingResult (BillingResponseCode.OK, "");
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener (PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            // Does nothing here, while the real client turns on support for pending purchases.
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient (listener);
        }
    }

    public @interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType
    {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
