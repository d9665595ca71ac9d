package com.pritemex.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritemex.R;
import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.center.MainActivity;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The local WebSocket bridge that MainActivity starts on 127.0.0.1:20110. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketBridgeTest {
    private static final String ADDR = "00:11:22:33:AA:BB";
    private static final String NAME = "pritemex-s-01";
    private final BlockingQueue<String> got = new LinkedBlockingQueue<>();

    /** MainActivity with BluetoothLeService bound as Android binds it. */
    private static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    private static boolean logged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /** The next message that contains part; the ones before it are skipped. */
    private String next(String part) throws InterruptedException {
        for (String m; (m = got.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (m.contains(part)) return m;
        }
        fail("no message with " + part);
        return null;
    }

    private static String rpc(String method, String params, int id) {
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":" + id + "}";
    }

    @Test
    public void pageTalksToTheDeviceThroughTheBridge() throws Exception {
        ActivityController<MainActivity> main = startMain();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:20110")) {
            @Override public void onOpen(ServerHandshake handshake) {}
            @Override public void onMessage(String message) { got.add(message); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception ex) {}
        };
        try {
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));

            // a second main screen while the port is taken stops at Start, then lives and ends without a crash
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
            assertNull(second.get().findViewById(R.id.webMain));
            second.start().resume().pause().stop().destroy();

            // discover: each device the scan reports goes to the page; the scan stops after 10 s
            Application app = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            client.send(rpc("discover", "{\"filters\":[]}", 1));
            waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
            BluetoothDevice device = adapter.getRemoteDevice(ADDR);
            shadowOf(device).setName(NAME);
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
            JSONObject found = JSON.parseObject(next("didDiscoverPeripheral")).getJSONObject("params");
            assertEquals(ADDR, found.getString("peripheralId"));
            assertEquals(NAME, found.getString("name"));
            assertEquals(-60, found.getIntValue("rssi"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

            // connect: an unknown id brings nothing, the found one didConnect and a GATT connection
            client.send(rpc("connect", "{\"peripheralId\":\"11:22:33:44:55:66\"}", 2));
            client.send(rpc("connect", "{\"peripheralId\":\"" + ADDR + "\"}", 3));
            String connected = next("didConnect");
            assertTrue(connected, connected.contains("\"id\":3") && connected.contains(NAME));
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

            // the device offers its service; writes go to 1525, reads come from 1524
            BluetoothGattService svc = new BluetoothGattService(
                    UUID.fromString("00001523-1212-efde-1523-785feabcd123"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                    UUID.fromString("00001524-1212-efde-1523-785feabcd123"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            read.setValue(new byte[] {(byte) 0xAA});
            svc.addCharacteristic(read);
            svc.addCharacteristic(new BluetoothGattCharacteristic(
                    UUID.fromString("00001525-1212-efde-1523-785feabcd123"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            shadowOf(gatt).addDiscoverableService(svc);
            shadowOf(gatt).notifyConnection(ADDR);
            List<String> writes = Collections.synchronizedList(new ArrayList<String>());
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    writes.add(String.format("%02X%02X", c.getValue()[0], c.getValue()[1]));
                }
            });

            // write: didWrite and the bytes; only 1201/1202/1203/1701 add 2001 and a read
            // read: the name and address that connect stored
            client.send(rpc("write", "{\"peripheralId\":\"" + ADDR + "\",\"message\":\"1301\"}", 4));
            client.send(rpc("read", "{\"peripheralId\":\"" + ADDR + "\"}", 5));
            assertTrue(next("didWrite").contains("\"id\":4"));
            String answer = next("characteristicDidChange");
            assertTrue(answer, answer.contains("\"peripheralId\":\"" + ADDR + "\",\"name\":\"" + NAME + "\""));
            assertEquals(Arrays.asList("1301"), writes);
            assertNull(shadowOf(gatt).getLatestReadBytes());
            client.send(rpc("write", "{\"peripheralId\":\"" + ADDR + "\",\"message\":\"1201\"}", 6));
            assertTrue(next("didWrite").contains("\"id\":6"));
            waitFor(() -> shadowOf(gatt).getLatestReadBytes() != null);
            assertEquals(Arrays.asList("1301", "1201", "2001"), writes);

            // the device's answer: token 4 of an 8-token frame, with the stored name and address
            client.send("ReadBluetoothDataRet:AA 01 02 03 04 05 06 07");
            answer = next("\"message\":\"04\"");
            assertTrue(answer, answer.contains(ADDR) && answer.contains(NAME));

            // disconnect closes the GATT connection
            client.send(rpc("disconnect", "{}", 7));
            waitFor(() -> !shadowOf(gatt).isConnected());

            // closing the client reaches UserLeave
            client.closeBlocking();
            waitFor(() -> logged("Some one Leave"));
        } finally {
            client.close();
            main.pause().stop().destroy();
        }
        // Stop released the port, even though onDestroy stops twice
        new java.net.ServerSocket(20110).close();
    }

    @Test
    public void clientManagerSendsDeviceAnswersToTheBridge() throws Exception {
        ActivityController<MainActivity> main = startMain();
        try {
            ClientManager clientManager = new ClientManager();
            assertTrue(clientManager.Open(main.get()));
            waitFor(() -> logged("ClientSocket Open"));
            assertTrue(clientManager.Send("AA 01 02 03 04 05 06 07"));
            waitFor(() -> logged("\"message\":\"04\""));
        } finally {
            main.pause().stop().destroy();
        }
    }
}
