// Stand-in for Google Play Billing's AcknowledgePurchaseParams (obfuscated name r.a_2): the purchase token to
// acknowledge; b() gives the builder, whose b(token) sets the token and a() builds.
package r;

public class a_2 {
    private final String purchaseToken;

    private a_2(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public a_2 a() {
            return new a_2(purchaseToken);
        }
    }
}
