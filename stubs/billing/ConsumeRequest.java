/*
 * Stand-in for the billing library's consume parameters: part of the billing stand-in.
 */
package billing;

public final class ConsumeRequest {
    final String purchaseToken;

    private ConsumeRequest(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * build() accepts a null token as it is, whereas the billing library's builder refuses a
         * missing purchase token with an IllegalArgumentException.
         */
        public ConsumeRequest build() {
            return new ConsumeRequest(purchaseToken);
        }
    }
}
