/*
 * Stand-in for the Play services authorization request: a plain stand-in, not the real library.
 * It carries the requested scopes.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;

    private AuthorizationRequest(List<Scope> scopes) {
        this.scopes = scopes;
    }

    /** A new builder. */
    public static Builder p0() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> scopes = List.of();

        /** Sets the requested scopes. */
        public Builder h(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        /** Builds the request. */
        public AuthorizationRequest b() {
            return new AuthorizationRequest(scopes);
        }
    }
}
