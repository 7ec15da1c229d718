// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams
{
    final String productId;

    private BillingFlowParams (String productId)
    {
        this.productId = productId;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String productId;

        public Builder setProductDetailsParamsList (List<ProductDetailsParams> list)
        {
            productId = list.get (0).productDetails.getProductId();
            return this;
        }

        public Builder setSkuDetails (SkuDetails skuDetails)
        {
            productId = skuDetails.getSku();
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams (productId);
        }
    }

    public static final class ProductDetailsParams
    {
        final ProductDetails productDetails;

        private ProductDetailsParams (ProductDetails productDetails)
        {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static final class Builder
        {
            private ProductDetails productDetails;

            public Builder setProductDetails (ProductDetails productDetails)
            {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams (productDetails);
            }
        }
    }
}
