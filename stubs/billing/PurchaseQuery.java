/*
 * Stand-in for the billing library's owned-purchases query parameters: part of the billing
 * stand-in.
 */
package billing;

public final class PurchaseQuery {
    private PurchaseQuery() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public PurchaseQuery build() {
            return new PurchaseQuery();
        }
    }
}
