/*
 * Part of the backend stand-in (see BackendServer): the endpoints for sign-in and account: login.php, login_acct.php, device_loginacct_new.php, request_code.php, verify_code.php.
 */
package backend;

final class AccountApi {

    private AccountApi() {
    }

    static void register(BackendServer backend) {
    }
}
