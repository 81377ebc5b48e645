/*
 * Stand-in for the billing library's product details (store data): part of the billing stand-in.
 */
package com.quavorio;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String title, String description, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = offer;
    }

    /** The description. */
    public String a() {
        return description;
    }

    /** The one-time purchase offer, or null. */
    public OneTimePurchaseOfferDetails b() {
        return offer;
    }

    /** The product id. */
    public String d() {
        return productId;
    }

    /** The title. */
    public String g() {
        return title;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String currencyCode;

        public OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.currencyCode = currencyCode;
        }

        /** The formatted price. */
        public String a() {
            return formattedPrice;
        }

        /** The price in micros. */
        public long c() {
            return priceAmountMicros;
        }

        /** The ISO 4217 currency code. */
        public String d() {
            return currencyCode;
        }
    }
}
