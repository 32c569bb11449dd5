/*
 * Sets up Robolectric tests of the lamp app. reset() clears the statics the app keeps between
 * tests and turns on the Bluetooth LE feature and the default adapter. The view helpers read and
 * click what is visible on screen, and waitFor advances the main looper while real time passes.
 * FakeLamp sits between the shadow GATT and the app's own callback: it records every
 * characteristic write the app makes and passes each callback on. A test calls reset() first,
 * creates its FakeLamp objects, lets the app open a GATT, and then calls connect() before anything
 * that needs the app's callback.
 */
package com.zenlatro.notti;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlatro.witti.WittiBLEManager;
import com.zenlatro.witti.WittiNotificationService;

import com.yanzhenjie.permission.PermissionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test support: a lamp on Robolectric's Bluetooth LE shadows, and a fresh start for the state the
 * app keeps in statics.
 */
public final class LampHarness {
    private LampHarness() {
    }

    /** The app's statics live on between tests in one sandbox: start each test afresh. */
    public static void reset() {
        setStatic(WittiBLEManager.class, "manager", null);
        setStatic(NottiInfo.class, "curNottiInfo", null);
        ((Map<?, ?>) getStatic(NottiInfo.class, "nottiInfoMap")).clear();
        setStatic(WittiNotificationService.class, "hasConfirmSMSAppId", false);
        setStatic(WittiNotificationService.class, "latestSMSContent", null);
        // Opaque white, the ARGB value with every channel full.
        setStatic(SingleMainActivity.class, "mColor", 0xffffffff);
        setStatic(SingleMainActivity.class, "mPer", 0f);
        // The app finds Bluetooth LE present and the default adapter switched on in every fresh
        // sandbox.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a static field by name, private or not. A missing field or a failed access becomes an
     * AssertionError, so the test fails at once instead of running on stale state.
     */
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a static field by name in the same way; callers cast the Object to the type they
     * expect.
     */
    public static Object getStatic(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until cond holds; background command
     * threads get time to run too.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        // At most 300 rounds, each of 10 ms of looper clock plus a 10 ms real sleep, so a wait
        // gives up after about 3 s of each. The real sleep is what lets other threads run; idling
        // alone would not.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The texts a person sees below root, in order. */
    public static List<String> texts(View root) {
        // Depth-first with each parent before its children, so the list follows the order of the
        // view tree.
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // An invisible or gone view hides its whole subtree, so none of the texts below it are
        // listed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * The user allows location: answers the permission screens that from started, beginning with
     * ask.
     */
    public static void allowLocation(android.app.Activity from, android.content.Intent ask) {
        // The grant on the shadow application makes the app's later permission checks succeed. The
        // loop below only answers the requests the permission screens actually make.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each round builds the permission screen from its intent, answers its request and takes
        // the next activity that from started. The loop ends at null or at the first intent for
        // any other activity, and that intent is taken off the started list as well.
        while (ask != null && ask.getComponent() != null
                && PermissionActivity.class.getName().equals(ask.getComponent().getClassName())) {
            PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
            if (shadowOf(asking).getLastRequestedPermission() != null) {
                String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
                // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
                // permission asked for is answered as granted.
                asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                        asked, new int[asked.length]);
            }
            ask = shadowOf(from).getNextStartedActivity();
        }
    }

    /** Clicks the visible button whose text is label, below root. */
    public static void clickText(View root, String label) {
        View v = findText(root, label);
        if (v == null) {
            // On a miss, the failure message lists every visible text, which shows what the screen
            // held instead.
            fail("no \"" + label + "\" in " + texts(root));
        }
        v.performClick();
    }

    private static View findText(View v, String label) {
        // As in collect, nothing below an invisible or gone view is searched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            // Children are tried last to first, so when several views carry the label, the one
            // added later to its parent wins.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = findText(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Produces two upper-case hex digits per byte with no separators. %X prints a negative byte as
     * its unsigned value, so (byte) 0xFF gives FF and {0x06, 0x01, (byte) 0xFF, 0, 0} gives
     * 0601FF0000. An empty array gives an empty string.
     */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * One lamp: a device with a GATT service holding the fff3, fff4 and fff5 characteristics. It
     * records what the app writes, as "fff3:0601FF0000".
     */
    public static class FakeLamp extends BluetoothGattCallback {
        public final String address;
        public final BluetoothDevice device;
        /**
         * Appended by onCharacteristicWrite in arrival order. A copy-on-write list can be read by
         * the test while writes are still being added, without a ConcurrentModificationException.
         */
        public final List<String> writes = new CopyOnWriteArrayList<String>();
        /**
         * The GATT taken over by the latest connect(); null until then.
         */
        private BluetoothGatt gatt;
        /**
         * The app's own callback, saved by connect(). Every callback this class receives is passed
         * on to it, so the forwarding methods need connect() to have run.
         */
        private BluetoothGattCallback app;
        /**
         * The service UUID is fff0 on the Bluetooth base UUID; connect() makes this service
         * discoverable.
         */
        private final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        public FakeLamp(String name, String address) {
            this.address = address;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setName(name);
            for (String uuid : new String[]{WittiBLEManager.UUID_FFF3, WittiBLEManager.UUID_FFF4,
                    WittiBLEManager.UUID_FFF5}) {
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
        }

        /** Answers the app's latest connection attempt: connected, services found. */
        public FakeLamp connect() {
            // Every GATT the app opened on this device, oldest first; the last one is its latest
            // attempt.
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            if (gatts.isEmpty()) {
                fail("the app never connected " + address);
            }
            gatt = gatts.get(gatts.size() - 1);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // The swap happens only when the callback is not already this object. Otherwise a
            // second connect() on the same GATT would store this object as app and forward its
            // callbacks to itself without end.
            if (shadow.getGattCallback() != this) {
                app = shadow.getGattCallback();
                shadow.setGattCallback(this);
            }
            shadow.addDiscoverableService(service);
            // Registers the device as connected with the BluetoothManager shadow; it stays listed
            // until drop() removes it.
            shadowOf((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            // notifyConnection reaches onConnectionStateChange here, which only posts to the main
            // looper. The idle then runs that post and whatever the app queues from it.
            shadow.notifyConnection(address);
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        /** The lamp goes out of reach: it leaves the connected devices, and the app is told. */
        public void drop() {
            ((List<?>) getStatic(ShadowBluetoothManager.class, "bleDevices")).removeIf(d -> {
                try {
                    // Entries of the manager's static device list are read by reflection: their
                    // superclass declares a device() accessor, and the entry whose device equals
                    // this lamp's is removed.
                    java.lang.reflect.Method m = d.getClass().getSuperclass().getDeclaredMethod("device");
                    m.setAccessible(true);
                    return device.equals(m.invoke(d));
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            // The entry is removed before the disconnection is reported, so a lookup of connected
            // devices made during the callback already misses the lamp.
            shadowOf(gatt).notifyDisconnection(address);
            // The posted disconnect callback runs only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }

        public int connectionAttempts() {
            // Counts every GATT ever opened on this device, so each reconnect shows up as one
            // more.
            return shadowOf(device).getBluetoothGatts().size();
        }

        /** The lamp reports its firmware version on fff4, as new lamps do. */
        public void reportVersion(int version) {
            // Needs connect() first. The change goes straight to the app's saved callback, with
            // the GATT that connect() took over, and not through the shadow.
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(WittiBLEManager.UUID_FFF4));
            c.setValue(new byte[]{0x03, 0x24, (byte) version});
            app.onCharacteristicChanged(gatt, c);
        }

        public void awaitWrite(final String write) {
            // Passes once the exact write appears anywhere in the history, not only as the latest.
            waitFor(write + " on " + address + ", written: " + writes, () -> writes.contains(write));
        }

        /** The last write that starts with prefix. */
        public String awaitWriteStarting(final String prefix) {
            // Waits until some write starts with prefix, then returns the newest such write.
            waitFor(prefix + "... on " + address + ", written: " + writes, () -> last(prefix) != null);
            return last(prefix);
        }

        public String last(String prefix) {
            // Searches from newest to oldest and returns null when nothing matches.
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i).startsWith(prefix)) {
                    return writes.get(i);
                }
            }
            return null;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Characters 4 to 8 of a UUID written as 0000xxxx-... are its four digits xxxx. That
            // gives entries such as fff3:0601FF0000.
            writes.add(c.getUuid().toString().substring(4, 8) + ":" + hex(c.getValue()));
            // The write is recorded before it is passed on, so the history already holds it when
            // the app learns the write completed.
            app.onCharacteristicWrite(g, c, status);
        }

        /** Like the system, reports connection changes later, not inside the call that caused them. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The post runs only when the main looper is idled, which connect() and drop() do.
            new android.os.Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Passed on directly, unlike connection changes.
            app.onServicesDiscovered(g, status);
        }
    }
}
