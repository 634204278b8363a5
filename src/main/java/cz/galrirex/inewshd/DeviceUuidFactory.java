package cz.galrirex.inewshd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id: a random UUID made on first use and kept in the "" preferences under appID.
 */
public class DeviceUuidFactory {

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            SharedPreferences prefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            String id = prefs.getString("appID", null);
            if (id == null) {
                uuid = UUID.randomUUID();
                prefs.edit().putString("appID", uuid.toString()).commit();
            } else {
                uuid = UUID.fromString(id);
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
