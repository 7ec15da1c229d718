// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

public final class ProductDetails
{
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails (String productId, String formattedPrice)
    {
        this.productId = productId;
        this.offer = new OneTimePurchaseOfferDetails (formattedPrice);
    }

    public String getProductId()
    {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails (String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }
}
