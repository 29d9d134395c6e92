/*
 * Robolectric tests for the host's "link" command, which talks to a local ApiServer on the page's
 * behalf. A HostRuntime dispatches commands and keeps the session; redeeming a link code stores it
 * under a binding id. Calls are checked for token refresh and retry, session removal on a 401 or
 * an unlink, a list of allowed paths, the save and load commands, device description and clipboard
 * reads. Each test starts its own server and host in setUp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.tauri.plugin.JSObject;

import com.qualavia.host.ApiServer;
import com.qualavia.host.HostRuntime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private HostRuntime host;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server and host for each test, so sessions and request logs do not carry over
        // between tests.
        server = ApiServer.start();
        host = new HostRuntime();
    }

    private HostRuntime.Result link(String command, JSObject data) throws Exception {
        // Every link call wraps the command and its data; missing data is sent as an empty object.
        return host.call("link", new JSObject().put("command", command).put("data", data == null ? new JSObject() : data));
    }

    private JSObject request(String method, String path, String bindingId, JSONObject body) throws Exception {
        JSObject data = new JSObject().put("method", method).put("path", path);
        // Binding id and body are optional; the body is sent as a JSON string, not an object.
        if (bindingId != null) data.put("bindingId", bindingId);
        if (body != null) data.put("body", body.toString());
        return link("request", data).value;
    }

    /** Redeems a fresh link code and returns the binding id the session was saved under. */
    private String redeem() throws Exception {
        JSObject reply = request("POST", "/api/link/device/redeem", null, new JSONObject().put("code", server.issueLinkCode("alice")));
        assertEquals(200, reply.getInt("status"));
        JSONObject redeemed = reply.getJSONObject("data").getJSONObject("data");
        // The tokens reach the page blanked to "", while the host keeps the session, which load
        // then reports by binding id.
        assertEquals("", redeemed.getString("accessToken"));
        assertEquals("", redeemed.getString("refreshToken"));
        return link("load", null).value.getJSONObject("value").getString("bindingId");
    }

    @Test
    public void describesTheDevice() throws Exception {
        JSObject device = link("device", null).value;
        // The device id is the one from UpdateManager's instance for the host activity; version
        // and name are fixed values under Robolectric.
        assertEquals(UpdateManager.holder.getInstance(host.activity).deviceId, device.getString("deviceId"));
        assertEquals(19, device.getInt("clientVersion"));
        assertEquals("robolectric robolectric", device.getString("deviceName"));
    }

    @Test
    public void redeemsThenCallsAndSyncsWithTheSession() throws Exception {
        String binding = redeem();
        JSONObject me = request("GET", "/api/link/device/me", binding, null);
        assertEquals("alice", me.getJSONObject("data").getJSONObject("data").getJSONObject("account").getString("username"));
        // A binding id with no saved session gets 401.
        assertEquals(401, request("GET", "/api/link/device/me", "another-binding", null).getInt("status"));

        String sync = request("POST", "/api/link/gacha/sync/start", binding, new JSONObject())
                .getJSONObject("data").getJSONObject("data").getString("syncId");
        // Three records are uploaded, so finishing the sync reports a total of 3.
        request("POST", "/api/link/gacha/" + sync + "/sync/upload", binding, new JSONObject().put("records", new JSONArray("[1,2,3]")));
        JSONObject finished = request("POST", "/api/link/gacha/" + sync + "/sync/finish", binding, new JSONObject());
        assertEquals(3, finished.getJSONObject("data").getJSONObject("data").getInt("total"));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceAndTheCallRetried() throws Exception {
        // A lifetime of 0 makes the access token issued at redeem already expired; later tokens
        // last a minute.
        server.accessTokenLifetimeMs = 0;
        String binding = redeem();
        server.accessTokenLifetimeMs = 60_000;
        JSONObject me = request("GET", "/api/link/device/me", binding, null);
        assertEquals(200, me.getInt("status"));
        // Exactly one refresh request is sent before the retried call succeeds, and the next call
        // needs no refresh.
        assertEquals(1, server.requests.stream().filter("POST /api/link/refresh"::equals).count());
        assertEquals(200, request("GET", "/api/link/device/me", binding, null).getInt("status"));
    }

    @Test
    public void aServer401OrAnUnlinkDeletesTheSession() throws Exception {
        String binding = redeem();
        // After ApiServer.start() runs again, the same binding gets 401, and that 401 deletes the
        // stored session.
        ApiServer.start();
        assertEquals(401, request("GET", "/api/link/device/me", binding, null).getInt("status"));
        assertEquals(JSONObject.NULL, link("load", null).value.get("value"));

        binding = redeem();
        assertEquals(200, request("POST", "/api/link/device/unlink", binding, new JSONObject()).getInt("status"));
        assertEquals(JSONObject.NULL, link("load", null).value.get("value"));
        int sent = server.requests.size();
        // After unlinking, the call is answered 401 by the host without reaching the server, since
        // the request count does not change.
        assertEquals(401, request("GET", "/api/link/device/me", binding, null).getInt("status"));
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void pathsOutsideTheListAreNotSent() throws Exception {
        String binding = redeem();
        int sent = server.requests.size();
        // A path outside the list, the same path with a query string, or an allowed path with
        // another method all give null and send nothing.
        assertNull(request("GET", "/api/account", binding, null));
        assertNull(request("GET", "/api/link/device/me?x=1", binding, null));
        assertNull(request("DELETE", "/api/link/device/me", binding, null));
        assertEquals(sent, server.requests.size());
    }

    @Test
    public void saveOnlyClearsTheSession() throws Exception {
        redeem();
        // save with a value fails with the fixed error message and leaves the session in place;
        // save with no data clears it.
        assertEquals("关联操作失败，请检查网络后重试；若持续失败请重新关联",
                link("save", new JSObject().put("value", new JSObject().put("bindingId", "x"))).error);
        assertFalse(link("load", null).value.isNull("value"));
        assertNull(link("save", null).error);
        assertTrue(link("load", null).value.isNull("value"));
    }

    @Test
    public void everyClipboardReadGetsTheText() throws Exception {
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "LINK-1234"));
        assertEquals("LINK-1234", host.call("readClipboard", null).value.getString("value"));
        // A second read returns the same text, so a read does not consume the clipboard.
        assertEquals("LINK-1234", host.call("readClipboard", null).value.getString("value"));
    }
}
