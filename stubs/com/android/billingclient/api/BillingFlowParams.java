/*
 * Stand-in for the billing library's purchase flow parameters: part of the billing stand-in, whose
 * purchase flow ends the same way for every product, so the parameters keep nothing.
 */
package com.android.billingclient.api;

import com.quavorio.ProductDetails;

import java.util.List;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    /** A new builder. */
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        /** Sets the products to buy. */
        public Builder b(List<ProductDetailsParams> products) {
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }

    public static final class ProductDetailsParams {
        private ProductDetailsParams() {
        }

        /** A new builder. */
        public static Builder b() {
            return new Builder();
        }

        public static final class Builder {
            /** Sets the product's details. */
            public Builder b(ProductDetails productDetails) {
                return this;
            }

            /** Builds the parameters. */
            public ProductDetailsParams a() {
                return new ProductDetailsParams();
            }
        }
    }
}
