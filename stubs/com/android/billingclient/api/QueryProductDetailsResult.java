/*
 * Stand-in for the billing library's product details answer: part of the billing stand-in.
 */
package com.android.billingclient.api;

import com.quavorio.ProductDetails;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetails;

    QueryProductDetailsResult(List<ProductDetails> productDetails) {
        this.productDetails = productDetails;
    }

    /** The details of the products found. */
    public List<ProductDetails> a() {
        return productDetails;
    }
}
