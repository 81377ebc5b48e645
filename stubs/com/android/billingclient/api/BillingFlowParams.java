/*
 * Stand-in for the billing library's purchase flow parameters: part of the billing stand-in.
 */
package com.android.billingclient.api;

import com.quavorio.ProductDetails;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;

    private BillingFlowParams(List<ProductDetailsParams> products) {
        this.products = products;
    }

    /** A new builder. */
    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> products = List.of();

        /** Sets the products to buy. */
        public Builder b(List<ProductDetailsParams> products) {
            this.products = products;
            return this;
        }

        /** Builds the parameters. */
        public BillingFlowParams a() {
            return new BillingFlowParams(products);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        /** A new builder. */
        public static Builder b() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;

            /** Sets the product's details. */
            public Builder b(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** Builds the parameters. */
            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
