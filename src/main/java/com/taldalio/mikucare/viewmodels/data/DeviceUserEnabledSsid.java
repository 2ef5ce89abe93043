/*
 * Bundles a device-user pair with an enabled flag, an SSID, an IPv6 flag, a rendezvous string, a
 * test-signal-server flag and a repository onboarding IP address, all fixed at construction.
 */
package com.taldalio.mikucare.viewmodels.data;

import com.taldalio.mikucare.libs.Repository;

public class DeviceUserEnabledSsid {
    public final DeviceUser deviceUser;
    public final boolean isEnabled;
    public final String ssid;
    public final boolean ipv6;
    public final String rendezvous;
    public final boolean testSignalServer;
    public final Repository.OnboardingIpAddress ipAddress;

    public DeviceUserEnabledSsid(DeviceUser deviceUser, boolean isEnabled, String ssid, boolean ipv6, String rendezvous, boolean testSignalServer, Repository.OnboardingIpAddress ipAddress) {
        this.deviceUser = deviceUser;
        this.isEnabled = isEnabled;
        this.ssid = ssid;
        this.ipv6 = ipv6;
        this.rendezvous = rendezvous;
        this.testSignalServer = testSignalServer;
        this.ipAddress = ipAddress;
    }
}
