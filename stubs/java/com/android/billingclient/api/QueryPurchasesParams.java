// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

public final class QueryPurchasesParams
{
    final String productType;

    private QueryPurchasesParams (String productType)
    {
        this.productType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String productType;

        public Builder setProductType (String productType)
        {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build()
        {
            return new QueryPurchasesParams (productType);
        }
    }
}
