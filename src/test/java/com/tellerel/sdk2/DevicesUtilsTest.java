/*
 * Checks how DevicesUtils keeps device ids in the kyzh_sdk preferences. An Android id is stored at
 * init even when empty, and it is replaced only while it is still empty. The OAID and the backend
 * device id survive a reset of the singleton.
 */
package com.tellerel.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.tellerel.sdk2.init.KyzhLib;
import com.tellerel.sdk2.utils.DevicesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DevicesUtilsTest extends SdkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private void setSystemAndroidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void emptySystemIdIsStoredAndRetriedThenStoredIdWins() {
        // With an empty system id, init must still write the key, which the preferences check
        // below confirms.
        setSystemAndroidId("");
        KyzhLib.init(app);
        DevicesUtils devices = DevicesUtils.getInstance();
        assertEquals("", devices.getAndroidId());
        assertTrue(app.getSharedPreferences("kyzh_sdk", Context.MODE_PRIVATE)
                .contains(DevicesUtils.KEY_CACHE_ANDROID_ID));

        // The stored empty id is read again from the system once a real one exists.
        setSystemAndroidId("sys-1");
        devices.setAndroidId();
        assertEquals("sys-1", devices.getAndroidId());
        // Once the stored id is non-empty it sticks, so sys-2 is ignored and sys-1 stays.
        setSystemAndroidId("sys-2");
        devices.setAndroidId();
        assertEquals("sys-1", devices.getAndroidId());
    }

    @Test
    public void oaidAndBackendIdAreCachedAcrossInstances() throws Exception {
        setSystemAndroidId("");
        KyzhLib.init(app);
        // Without an Android id the OAID stays empty.
        assertEquals("", DevicesUtils.getInstance().getCacheOaid());

        setSystemAndroidId("sys-1");
        // With sys-1 present, createOaid now yields a non-empty OAID.
        DevicesUtils.getInstance().createOaid();
        String oaid = DevicesUtils.getInstance().getCacheOaid();
        assertNotEquals("", oaid);
        DevicesUtils.getInstance().setXlDeviceId("xl-9");

        // Clearing the singleton makes the next getInstance start afresh, so both values must come
        // back from preferences rather than from memory.
        resetDevicesUtils();
        assertEquals(oaid, DevicesUtils.getInstance().getCacheOaid());
        assertEquals("xl-9", DevicesUtils.getInstance().getCacheXlDeviceId());
    }
}
