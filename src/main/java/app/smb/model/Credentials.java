/*
 * Holds an account name, login and password as an immutable, serializable value. Login and
 * password must be non-null, while the account name may be null.
 */
package app.smb.model;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Credentials implements Serializable {
    public static final Companion Companion = new Companion(null);
    /**
     * Shared instance with no account name and an empty login and password, for callers that have
     * no credentials to pass.
     */
    public static final Credentials EMPTY = new Credentials(null, "", "");
    private final String accountName;
    private final String login;
    private final String password;

    public Credentials(String accountName, String login, String password) {
        // Both checks run before any field is set, so a null login or password fails construction
        // instead of producing a half-built object.
        Intrinsics.checkNotNullParameter(login, "login");
        Intrinsics.checkNotNullParameter(password, "password");
        this.accountName = accountName;
        this.login = login;
        this.password = password;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getLogin() {
        return this.login;
    }

    public final String getPassword() {
        return this.password;
    }
}
