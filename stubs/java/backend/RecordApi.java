/*
 * Part of the backend stand-in (see BackendServer): the endpoints for recordings: getRecordList.php, deleteRecord.php and the recording files.
 */
package backend;

final class RecordApi {

    private RecordApi() {
    }

    static void register(BackendServer backend) {
    }
}
