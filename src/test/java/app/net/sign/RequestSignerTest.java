/*
 * Robolectric test that signs a post, sends it to the in-process test backend, and checks that the
 * served request carries the original parameter plus uid, timestamp and the randkey signature. It
 * relies on TestApp.backend() and on RequestSigner's shared instance.
 */
package app.net.sign;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;

import com.loopj.android.http.RequestParams;
import com.lorrivel.CipherUtils;
import com.loopj.android.http.TextHttpResponseHandler;
import com.prinono.callfree.TestApp;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every backend post carries uid, timestamp and randkey = md5(uid + timestamp + the app's key). */
@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    @Test
    public void signedParamsGoWithEveryPost() throws Exception {
        BackendServer backend = TestApp.backend();
        RequestSigner signer = RequestSigner.getInstance();
        // Registers the uid and timestamp that the signer adds to every later post made through
        // it.
        signer.addSignedParams("12025550100", "20261215101500");
        RequestParams params = new RequestParams();
        params.put("num", "2025550100");
        // Served requests are counted first, so the test finds its own request even if earlier
        // entries exist.
        int before = backend.served.size();
        signer.post("https://api.example/verify_code.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String body) {
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
            }
        });
        // The post is asynchronous; polling up to 200 times at 20 ms waits at most about 4
        // seconds, after which the get below throws if nothing arrived.
        for (int i = 0; i < 200 && backend.served.size() == before; i++) {
            Thread.sleep(20);
        }
        BackendServer.Request request = backend.served.get(before);
        assertEquals("/verify_code.php", request.path);
        assertEquals("2025550100", request.param("num"));
        assertEquals("12025550100", request.param("uid"));
        assertEquals("20261215101500", request.param("timestamp"));
        // Rebuilds the expected signature by concatenating uid and timestamp without a separator,
        // appending the native key and hashing with the signer's own md5.
        assertEquals(RequestSigner.md5(("1202555010020261215101500" + CipherUtils.getCipherKeyFromJNI()).getBytes()),
                request.param("randkey"));
    }
}
