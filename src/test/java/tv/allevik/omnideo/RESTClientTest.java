/*
 * Checks how RESTClient.doGetData reads the {Message, Code, Data} envelope for a Setting. A
 * loopback HttpServer on a free port answers every request with the status and body the case set
 * last. The cases pin down when the result is null, when only Message and Code are filled, and
 * when Data is read.
 */
package tv.allevik.omnideo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import tv.allevik.omnideo.DTO.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** RESTClient's reading of the {"Message", "Code", "Data"} envelope, from a server answering what each case sets. */
@RunWith(RobolectricTestRunner.class)
public class RESTClientTest {
    private HttpServer server;
    private String url;
    /**
     * Read by the handler when a request arrives, so answer sets both before calling the client.
     */
    private int status;
    private String body;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below to build the url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The header gets the UTF-8 byte count, not the character count, so any non-ASCII body
            // still has the right length.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The handler is bound to "/", so any path reaches it; memberID=7 matches the MemberID in
        // the bodies.
        url = "http://localhost:" + server.getAddress().getPort() + "/member/setting?memberID=7";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RestResultValues<Setting> answer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        return RESTClient.getInstance().doGetData(url, Setting.class);
    }

    @Test
    public void dataIsReadOnlyUnderANonNegativeCode() throws Exception {
        // Code 1 is non-negative, so Data is parsed.
        assertEquals(7, answer(200, "{\"Message\":\"OK\",\"Code\":1,\"Data\":{\"MemberID\":7}}").Data.MemberID);

        // Code -1 keeps Message and Code but leaves Data null, although the body carries it.
        RestResultValues<Setting> refused = answer(200, "{\"Message\":\"No member\",\"Code\":-1,\"Data\":{\"MemberID\":7}}");
        assertEquals(-1, refused.Code);
        assertEquals("No member", refused.Message);
        assertNull(refused.Data);
    }

    @Test
    public void failuresGiveNothingOrOnlyWhatWasRead() throws Exception {
        // A 500 gives null whatever the body holds; so does JSON cut off mid-value.
        assertNull(answer(500, "{\"Message\":\"OK\",\"Code\":1,\"Data\":{\"MemberID\":7}}"));
        assertNull(answer(200, "{\"Message\":"));

        // No Code in the envelope: Message is kept, Code reads 0 and Data stays null.
        RestResultValues<Setting> noCode = answer(200, "{\"Message\":\"OK\",\"Data\":{\"MemberID\":7}}");
        assertEquals("OK", noCode.Message);
        assertEquals(0, noCode.Code);
        assertNull(noCode.Data);

        // With the server stopped the connection fails and the result is null.
        server.stop(0);
        assertNull(answer(200, ""));
    }
}
