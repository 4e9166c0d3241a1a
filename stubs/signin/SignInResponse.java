// Stand-in for Play services' sign-in response.
package signin;

import android.os.IBinder;

import common.ConnectionStatus;

public class SignInResponse {
    public final ConnectionStatus status;
    public final AccountResult accountResult;

    public SignInResponse(ConnectionStatus status, AccountResult accountResult) {
        this.status = status;
        this.accountResult = accountResult;
    }

    public static class AccountResult {
        public final ConnectionStatus status;
        public final IBinder binder;

        public AccountResult(ConnectionStatus status, IBinder binder) {
            this.status = status;
            this.binder = binder;
        }
    }
}
