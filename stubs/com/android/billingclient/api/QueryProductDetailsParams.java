/*
 * Stand-in for the billing library's product details query: part of the billing stand-in.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    /** A new builder. */
    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> products = List.of();

        /** Sets the products asked for. */
        public Builder b(List<Product> products) {
            this.products = products;
            return this;
        }

        /** Builds the query. */
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(products);
        }
    }

    public static final class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        /** A new builder. */
        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;

            /** Sets the product id. */
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** Sets the product type; the store has one-time products (inapp) only. */
            public Builder c(String productType) {
                return this;
            }

            /** Builds the product. */
            public Product a() {
                return new Product(productId);
            }
        }
    }
}
