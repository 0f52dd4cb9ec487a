/*
 * Stand-in (stubs/): the OAID is served by a vendor's device service, which is not rebuilt here.
 * This plain stand-in answers with an id derived from the device's Android id, or reports an
 * error where the device has none.
 */
package com.github.gzuliyujiang.oaid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceID {

    public static boolean supportedOAID(Context context) {
        // Always true here; the library checks whether the device supports OAID.
        return true;
    }

    public static void getOAID(Context context, IGetter getter) {
        String androidId = DeviceIdentifier.getAndroidID(context);
        if (androidId.isEmpty()) {
            getter.onOAIDGetError(new IllegalStateException("no Android id on this device"));
        } else {
            getter.onOAIDGetComplete(UUID.nameUUIDFromBytes(
                    ("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString());
        }
    }
}
