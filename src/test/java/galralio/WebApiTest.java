/*
 * Checks the app's Volley requests against a local ApiServer that LocalApi.start launches for each
 * test and points the app's hosts at through a system property. setUp adds one user and keeps
 * their access token, and tearDown waits for running syncs before stopping the server. Volley
 * delivers replies on the main looper, so each test idles it through LocalApi.await or idleUntil
 * before it asserts.
 */
package galralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.fuel.data.DeviceTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.LocalApi;

@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        token = server.addUser(new JSONObject("{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}"))
                .getString("access_token");
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    @Test
    public void uploadedDeviceAndSyncOffsetComeBackToTheDeviceTable() throws Exception {
        RequestFuture<JSONObject> put = RequestFuture.newFuture();
        VolleyProvider.getRequestQueue(context).add(ProfileRequests.createProfileUpdateRequest(null, null,
                "Ann's band", "SN1", null, null, null, null, token, "galralio", "uuid-1", "api.vendor.example",
                put, put));
        assertEquals("success", LocalApi.await(put).getString("result"));

        RequestFuture<JSONObject> sync = RequestFuture.newFuture();
        // The summary carries lastOffset 300 for the device with id uuid-1 and serial SN1, which
        // the later query expects as last_sample_offset 300.
        VolleyProvider.getRequestQueue(context).add(FlagRequestFactory.createFlagRequest(token, "galralio", true,
                new JSONObject("{\"fuel\":120,\"summary\":{\"lastOffset\":300,"
                        + "\"deviceConfig\":[{\"component\":{\"id\":\"uuid-1\",\"serial\":\"SN1\"}}]}}"),
                "api.service.example", sync, sync));
        LocalApi.await(sync);

        // runBlocking runs the sync calls on a worker thread while the main looper idles, so
        // replies still arrive while the worker waits.
        LocalApi.runBlocking(() -> {
            DeviceSync.syncDevices(context, new SyncResult(), token);
            DeviceSync.syncLastSyncOffsets(context, new SyncResult(), token);
        });
        Cursor device = context.getContentResolver().query(DeviceTable.devicesUri,
                new String[] {"serial_number", "name", "last_sample_offset"}, "uuid = ?", new String[] {"uuid-1"}, null);
        // moveToFirst is false when no row has uuid uuid-1, which fails the test before any column
        // is read.
        assertTrue(device.moveToFirst());
        assertEquals("SN1", device.getString(0));
        assertEquals("Ann's band", device.getString(1));
        assertEquals(300, device.getLong(2));
        device.close();
    }

    @Test
    public void withoutTheSettingTheCodesHostsStand() {
        // setUp set this property, so it must be cleared here for the given host "api.example" to
        // stay in the built URI.
        System.clearProperty(HttpsUriBuilders.SERVER_PROPERTY);
        assertEquals("https://api.example/v2.0/me/snapshot?access_token=t",
                SnapshotRequests.buildSnapshotUri("api.example", "t").toString());
    }

    @Test
    public void anErrorReplyReachesTheErrorListener() throws Exception {
        // A one-element array lets the error lambda store the error it receives.
        VolleyError[] error = new VolleyError[1];
        VolleyProvider.getRequestQueue(context).add(FlagRequestFactory.createSimpleRequest(
                "not-a-token", "galralio", "api.service.example",
                response -> { }, e -> error[0] = e));
        LocalApi.idleUntil(() -> error[0] != null);
        // The server rejects the unknown token "not-a-token" with status 401.
        assertEquals(401, error[0].networkResponse.statusCode);
    }
}
