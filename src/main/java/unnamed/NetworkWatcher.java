/*
 * Records online or offline in WakeService.lastStatus, the argument WakeLoop sends with each wake
 * question. When a network becomes available it also notifies the service lock, which ends the
 * loop's current wait so the next question goes out at once.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.velvorio.WakeService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    private final WakeService service;

    public NetworkWatcher(WakeService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.lastStatus = "online";
        synchronized (service.lock) {
            service.lock.notifyAll();
        }
    }

    @Override
    public void onLost(Network network) {
        service.lastStatus = "offline";
    }
}
