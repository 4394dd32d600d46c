/*
 * Part of the backend stand-in (see BackendServer): the endpoints for numbers, purchases, credits and invites: getPackageLeft.php, subscription.php, number_supplement.php, iap_new.php, tw_search_num.php, tw_create_num.php, renew_num.php, credit_record.php, invite_frd.php, operation.php, push_coins.php.
 */
package backend;

final class NumberApi {

    private NumberApi() {
    }

    static void register(BackendServer backend) {
    }
}
