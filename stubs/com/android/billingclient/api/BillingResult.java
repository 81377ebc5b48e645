/*
 * Stand-in for the billing library's result: part of the billing stand-in. c() is the response
 * code (0 OK, 1 user cancelled, 2 service unavailable, 7 already owned, 8 not owned).
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code. */
    public int c() {
        return responseCode;
    }
}
