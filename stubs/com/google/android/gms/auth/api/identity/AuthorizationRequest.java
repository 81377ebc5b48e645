/*
 * Stand-in for the Play services authorization request: a plain stand-in, not the real library.
 * The authorization stand-in grants whatever is asked, so the request keeps nothing.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    private AuthorizationRequest() {
    }

    /** A new builder. */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /** Sets the requested scopes. */
        public Builder setRequestedScopes(List<Scope> scopes) {
            return this;
        }

        /** Builds the request. */
        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
