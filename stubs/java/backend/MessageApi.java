/*
 * Part of the backend stand-in (see BackendServer): the endpoints for texts: tw_send_sms.php, get_receive_sms.php.
 */
package backend;

final class MessageApi {

    private MessageApi() {
    }

    static void register(BackendServer backend) {
    }
}
