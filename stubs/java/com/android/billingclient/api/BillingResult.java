// Stand-in for the Play Billing client (no Play Store exists here): only the members the activities call,
// backed by the in-process Store of this folder, which answers unpaid until a test's own call sets it.
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;
    private final String debugMessage;

    BillingResult (int responseCode, String debugMessage)
    {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getDebugMessage()
    {
        return debugMessage;
    }
}
