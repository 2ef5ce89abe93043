/*
 * Tracks the phone's IPv4 address on its current default network and stores it in the repository.
 * The constructor registers a default-network callback whose three events all call
 * fetchNetworkData. It also makes one fetch itself, so a value exists before any change. Each
 * fetch reads the link addresses on an IO thread and hands the result to the repository's
 * setIpAddress.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import androidx.annotation.NonNull;

import com.taldalio.mikucare.MikuApplication;

import java.net.Inet4Address;
import java.net.InetAddress;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Keeps the repository's ip address up to date with the phone's own address on its current
 * network. It is read once at start, whenever the default network changes, and on request.
 */
public class ConnectionManager {

    private final Repository repository;
    private final ConnectivityManager connectivityManager;

    public ConnectionManager(MikuApplication application) {
        repository = application.repository();
        connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every event re-reads the active network instead of using the network passed in.
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                fetchNetworkData();
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                fetchNetworkData();
            }

            @Override
            public void onLost(@NonNull Network network) {
                // After a loss there may be no active network, which gives the null pair; if
                // another network is already active, its address is stored.
                fetchNetworkData();
            }
        });
        // Reads the current value without waiting for a callback.
        fetchNetworkData();
    }

    /**
     * Reads the IPv4 address of the active network and its host name off the main thread and
     * passes them to the repository. Without a network both are null, so listeners still learn
     * that the address is gone.
     */
    public void fetchNetworkData() {
        // Each call starts an independent fetch, so overlapping fetches reach the repository in
        // whatever order they finish.
        Single.fromCallable(this::readNetworkData)
                .subscribeOn(Schedulers.io())
                .subscribe(repository::setIpAddress,
                        e -> Timber.e("fetch network data error: %s", e.getLocalizedMessage()));
    }

    private Repository.OnboardingIpAddress readNetworkData() {
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties properties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // The first non-loopback IPv4 address is used. IPv6 addresses are skipped, so a
                // link with only IPv6 gives the null pair.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    // getHostName can perform a blocking reverse DNS lookup; here it runs on an IO
                    // scheduler thread.
                    return new Repository.OnboardingIpAddress(address.getHostName(), address.getHostAddress());
                }
            }
        }
        return new Repository.OnboardingIpAddress(null, null);
    }
}
