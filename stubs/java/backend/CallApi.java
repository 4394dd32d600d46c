/*
 * Part of the backend stand-in (see BackendServer): the endpoints for calls: voice tokens, rates, hangup, missed calls, Recording.php.
 */
package backend;

final class CallApi {

    private CallApi() {
    }

    static void register(BackendServer backend) {
    }
}
