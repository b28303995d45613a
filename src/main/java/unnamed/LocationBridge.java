/*
 * Serves one Dart location request at a time. The caller's result is parked in the static
 * pendingResult, permission is requested when neither location permission is granted, and a single
 * current fix is then delivered. Every path that ends a request takes and clears pendingResult
 * first, so each request is answered once and a new one can start.
 */
package unnamed;

import android.location.Criteria;
import android.location.LocationManager;

import com.velvorio.MainActivity;

public final class LocationBridge {

    private static final String[] PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Must be set from outside; while it is null, a new request ends with "cancelled".
     */
    public static MainActivity activity;
    public static ChannelResult pendingResult;

    static void getLocation(ChannelResult result) {
        if (pendingResult != null) {
            result.error("busy", "Standortabfrage laeuft bereits", null);
            return;
        }
        MainActivity current = activity;
        if (current == null) {
            result.error("cancelled", "Abgebrochen", null);
            return;
        }
        pendingResult = result;
        // Either fine or coarse access is enough, since 0 is the granted state. Without either,
        // the answer waits for the permission result under request code 4711.
        if (current.checkSelfPermission(PERMISSIONS[0]) == 0 || current.checkSelfPermission(PERMISSIONS[1]) == 0) {
            requestLocation(current);
        } else {
            current.requestPermissions(PERMISSIONS, 4711);
        }
    }

    public static void requestLocation(MainActivity activity) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // Picks the best provider among the enabled ones; when none is enabled, the request ends
        // with "unavailable".
        String provider = manager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            finishWithError("unavailable", "Kein Standort verfuegbar");
            return;
        }
        // The fix arrives on the main executor. If pendingResult has already been cleared, the fix
        // is dropped.
        manager.getCurrentLocation(provider, null, activity.getMainExecutor(), location -> {
            if (location == null) {
                finishWithError("unavailable", "Kein Standort verfuegbar");
                return;
            }
            ChannelResult result = pendingResult;
            pendingResult = null;
            if (result != null) {
                // Accuracy is widened from float to double; the map keeps this key order.
                result.success(MapUtil.of(new KeyValue("latitude", location.getLatitude()),
                        new KeyValue("longitude", location.getLongitude()), new KeyValue("accuracy", (double) location.getAccuracy())));
            }
        });
    }

    public static void finishWithError(String code, String message) {
        ChannelResult result = pendingResult;
        pendingResult = null;
        if (result != null) result.error(code, message, null);
    }
}
