package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import app.tauri.plugin.JSObject;

import com.qualavia.gachaanalyzer.AccountWebActivity;
import com.qualavia.host.ApiServer;
import com.qualavia.host.HostRuntime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private HostRuntime host;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        host = new HostRuntime();
    }

    private HostRuntime.Result request(String method, String path, String authorization, JSObject headers, String body) throws Exception {
        JSObject args = new JSObject().put("method", method).put("path", path);
        if (authorization != null) args.put("authorization", authorization);
        if (headers != null) args.put("headers", headers);
        if (body != null) args.put("body", body);
        return host.call("accountRequest", args);
    }

    @Test
    public void logsInAndRevalidatesWithTheETag() throws Exception {
        server.addAccount("alice", "secret");
        JSObject login = request("POST", "/api/auth/login", null, null,
                new JSONObject().put("username", "alice").put("password", "secret").toString()).value;
        String token = login.getJSONObject("data").getJSONObject("data").getString("token");
        JSObject account = request("GET", "/api/account", "Bearer " + token, null, null).value;
        assertEquals(200, account.getInt("status"));
        assertEquals("alice", account.getJSONObject("data").getJSONObject("data").getString("username"));
        String etag = account.getJSONObject("headers").getString("etag");
        JSObject again = request("GET", "/api/account", "Bearer " + token, new JSObject().put("If-None-Match", etag), null).value;
        assertEquals(304, again.getInt("status"));
        assertEquals(JSONObject.NULL, again.get("data"));
        assertEquals(401, request("GET", "/api/account", "Bearer wrong", null, null).value.getInt("status"));
    }

    @Test
    public void refusesBadPathsMethodsAndOversizedBodies() throws Exception {
        int sent = server.requests.size();
        assertEquals("账号请求无效", request("GET", "/api/link/device/me", null, null, null).error);
        assertEquals("账号请求无效", request("GET", "/api/account/../link", null, null, null).error);
        assertEquals("账号请求无效", request("DELETE", "/api/account", null, null, null).error);
        assertEquals("账号请求失败：请求过大", request("POST", "/api/auth/login", null, null, "x".repeat(2_000_001)).error);
        assertEquals(sent, server.requests.size());
    }

    public static class PlainHttpActivity extends Activity {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return "http://localhost";
                }
            };
        }
    }

    @Test
    public void aPlainHttpOriginIsRefused() throws Exception {
        Activity plain = Robolectric.buildActivity(PlainHttpActivity.class).setup().get();
        assertNull(new AccountClient(plain, host.plugin).sendRequest(new JSONObject().put("method", "GET").put("path", "/api/account")));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void theSessionIsKeptEncryptedAndCanBeCleared() throws Exception {
        assertNull(host.call("accountSave", new JSObject().put("session", "{\"token\":\"t-1\"}")).error);
        String stored = host.activity.getSharedPreferences("account-auth", 0).getString("session", "");
        assertTrue(!stored.contains("t-1"));
        assertEquals("t-1", host.call("accountLoad", null).value.getJSONObject("value").getString("token"));
        assertNull(host.call("accountSave", new JSObject().put("session", JSONObject.NULL)).error);
        assertTrue(host.call("accountLoad", null).value.isNull("value"));
    }

    @Test
    public void opensTheAccountPage() throws Exception {
        host.call("accountOpen", new JSObject().put("url", ApiServer.ORIGIN + "/account"));
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AccountWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ApiServer.ORIGIN + "/account", opened.getStringExtra("url"));
        AccountWebActivity page = Robolectric.buildActivity(AccountWebActivity.class, opened).setup().get();
        android.webkit.WebView view = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ApiServer.ORIGIN + "/account", shadowOf(view).getLastLoadedUrl());
    }
}
