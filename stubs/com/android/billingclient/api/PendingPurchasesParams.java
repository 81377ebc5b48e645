/*
 * Stand-in for the billing library's pending-purchases parameters: part of the billing stand-in.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    /** A new builder. */
    public static Builder c() {
        return new Builder();
    }

    public static final class Builder {
        /** Allows pending one-time purchases. */
        public Builder b() {
            return this;
        }

        /** Builds the parameters. */
        public PendingPurchasesParams a() {
            return new PendingPurchasesParams();
        }
    }
}
