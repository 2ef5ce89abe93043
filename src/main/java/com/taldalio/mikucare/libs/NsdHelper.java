/*
 * Finds devices on the local network with Android's NsdManager. It discovers DNS-SD services of a
 * type chosen from the device version and keeps those whose names contain "miku-". It resolves
 * them one at a time through a queue and caches each result by name. The resolved service matching
 * the selected name is published through a BehaviorSubject, and a failed discovery start is
 * signalled through a PublishSubject. initializeNsd must run first, because discovery is skipped
 * while the listener is null.
 */
package com.taldalio.mikucare.libs;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class NsdHelper {

    /**
     * setDeviceVersion picks between these: version 2 or higher uses V2, anything lower uses V1,
     * e.g. 1 gives V1 and 3 gives V2.
     */
    public static final String SERVICE_TYPE_V1 = "_ssh._tcp.";
    public static final String SERVICE_TYPE_V2 = "_miku._tcp.";

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdServiceInfo service;

    private String serviceType = null;
    private String serviceName = null;

    /**
     * Queue of services waiting to be resolved. The head is the one being resolved, so only one
     * resolve request is ever outstanding.
     */
    private List<NsdServiceInfo> resolveList = new ArrayList<>();
    /**
     * Resolved services keyed by name. Entries are added on resolve and are not removed when a
     * service is lost.
     */
    private Map<String, NsdServiceInfo> services = new HashMap<>();

    /**
     * Together these let a new discovery wait until the running one has stopped.
     */
    private boolean isDiscovering = false;
    private boolean pendingDiscoveryStart = false;

    /**
     * Starts with an empty CurrentService, so subscribers immediately receive a value whose
     * service is null and then each later replacement.
     */
    private final BehaviorSubject<CurrentService> serviceResolved = BehaviorSubject.createDefault(new CurrentService());
    private final PublishSubject<Boolean> serviceFailed = PublishSubject.create();

    public NsdHelper(Context context) {
        Timber.d("new nsd helper");
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public Observable<CurrentService> serviceResolved() {
        return serviceResolved;
    }

    public Observable<Boolean> serviceFailed() {
        return serviceFailed;
    }

    /**
     * Must be called before setDeviceVersion or discoverServices; until then both leave discovery
     * off.
     */
    public void initializeNsd() {
        Timber.d("initialize nsd");
        initializeDiscoveryListener();
    }

    public void setDeviceVersion(int version) {
        Timber.d("set device version: %s", version);
        this.serviceType = version >= 2 ? SERVICE_TYPE_V2 : SERVICE_TYPE_V1;
        discoverServices();
    }

    /**
     * Needs both a listener and a service type. If discovery is already running, it stops it and
     * sets the pending flag, and onDiscoveryStopped calls back here to start with the current
     * type. Setting isDiscovering before the request keeps a second call from starting a
     * duplicate.
     */
    public void discoverServices() {
        Timber.d("discover services called");
        if (discoveryListener != null && serviceType != null) {
            Timber.d("discover services: %s", serviceType);
            if (isDiscovering) {
                pendingDiscoveryStart = true;
                nsdManager.stopServiceDiscovery(discoveryListener);
            } else {
                isDiscovering = true;
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }
        }
    }

    /**
     * NsdManager throws when the listener is not currently registered, e.g. on a second stop; the
     * exception is logged instead of propagated.
     */
    public void stopDiscovery() {
        Timber.d("stop discovery");
        if (discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (RuntimeException e) {
                Timber.e("could not stop service discovery: %s", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Publishes the cached service for this name at once if one exists, else an empty
     * CurrentService. A later resolve whose name contains this name publishes again.
     */
    public void setServiceName(String serviceName) {
        Timber.d("set service name: %s", serviceName);
        this.serviceName = serviceName;
        if (services.get(serviceName) != null) {
            Timber.d("resolve service: %s", serviceName);
            serviceResolved.onNext(new CurrentService(services.get(this.serviceName)));
        } else {
            Timber.d("no service to resolve");
            serviceResolved.onNext(new CurrentService());
        }
    }

    private void initializeDiscoveryListener() {

        Timber.d("initialize discovery listener");

        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Timber.e("start discovery failed: %s", errorCode);
                isDiscovering = false;
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (RuntimeException e) {
                    Timber.e("could not stop service discovery: %s", e.getLocalizedMessage());
                }
                serviceFailed.onNext(true);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Timber.e("stop discovery failed: %s", errorCode);
                // Stop failed, so the flag is cleared; a second stop attempt may itself throw,
                // which is logged.
                isDiscovering = false;
                try {
                    nsdManager.stopServiceDiscovery(this);
                } catch (RuntimeException e) {
                    Timber.e("could not stop service discovery: %s", e.getLocalizedMessage());
                }
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Timber.d("discovery started");
                isDiscovering = true;
            }

            // A restart requested while discovery was running happens here, once the old session
            // has ended.
            @Override
            public void onDiscoveryStopped(String serviceType) {
                Timber.d("discovery stopped");
                isDiscovering = false;
                if (pendingDiscoveryStart) {
                    pendingDiscoveryStart = false;
                    discoverServices();
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                Timber.d("service found: %s", serviceInfo.getServiceName());
                if ((serviceInfo.getServiceType().equals(SERVICE_TYPE_V1) || serviceInfo.getServiceType().equals(SERVICE_TYPE_V2)) &&
                        serviceInfo.getServiceName().contains("miku-") && !serviceInfo.getServiceName().toLowerCase().equals("miku-nomac")) {
                    if (resolveList.isEmpty()) {
                        resolveList.add(serviceInfo);
                        nsdManager.resolveService(serviceInfo, initializeResolveListener());
                    } else {
                        resolveList.add(serviceInfo);
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Timber.d("service lost: %s", serviceInfo.getServiceName());
                if ((serviceInfo.getServiceType().equals(SERVICE_TYPE_V1) || serviceInfo.getServiceType().equals(SERVICE_TYPE_V2)) &&
                        serviceName != null && serviceInfo.getServiceName().equals(serviceName)) {
                    serviceResolved.onNext(new CurrentService());
                }
            }
        };
    }

    private NsdManager.ResolveListener initializeResolveListener() {
        Timber.d("initialize resolve listener");
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Timber.e("resolve failed: %s", errorCode);
                resolveNextService(serviceInfo);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Timber.d("service resolved: %s", serviceInfo.getServiceName());
                service = serviceInfo;
                services.put(service.getServiceName(), service);
                if (serviceName != null && service.getServiceName().contains(serviceName)) {
                    serviceResolved.onNext(new CurrentService(service));
                }
                resolveNextService(serviceInfo);
            }
        };
    }

    /**
     * Removes the first queued service with the same name and then resolves the new head, e.g. [A,
     * B, C] after A becomes [B, C] and B is resolved. Breaking right after remove avoids a
     * ConcurrentModificationException from the for-each loop.
     */
    private void resolveNextService(NsdServiceInfo serviceInfo) {
        Timber.d("resolve next service");
        for (NsdServiceInfo info : resolveList) {
            if (info.getServiceName().equals(serviceInfo.getServiceName())) {
                resolveList.remove(info);
                break;
            }
        }
        if (!resolveList.isEmpty()) {
            NsdServiceInfo nextServiceInfo = resolveList.get(0);
            nsdManager.resolveService(nextServiceInfo, initializeResolveListener());
        }
    }

    /**
     * Wraps a possibly null service so "no service" can still be emitted, since RxJava 2 subjects
     * reject null items.
     */
    public static class CurrentService {
        public final NsdServiceInfo service;
        CurrentService() { this.service = null; }
        CurrentService(NsdServiceInfo service) { this.service = service; }
    }
}
