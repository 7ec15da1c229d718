// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    final List<String> skus;

    private SkuDetailsParams (List<String> skus)
    {
        this.skus = skus;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList (List<String> skus)
        {
            this.skus = skus;
            return this;
        }

        public Builder setType (String type)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams (skus);
        }
    }
}
