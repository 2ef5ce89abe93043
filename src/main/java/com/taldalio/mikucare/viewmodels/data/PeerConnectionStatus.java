/*
 * Immutable pairing of a device id with one of the integer status codes declared below; the
 * no-argument constructor gives no device id and the loading status.
 */
package com.taldalio.mikucare.viewmodels.data;

public class PeerConnectionStatus implements Comparable<PeerConnectionStatus> {
    public final static int STATUS_LOADING = 0;
    public final static int STATUS_OFFLINE = 1;
    public final static int STATUS_STANDBY = 2;
    public final static int STATUS_UPGRADING = 3;
    public final static int STATUS_NO_VIDEO = 4;
    public final static int STATUS_ONLINE = 5;
    public final static int STATUS_FAILED = 6;
    public final static int STATUS_VIDEO_LOADING = 7;

    public final String deviceId;
    public final int status;

    public PeerConnectionStatus() {
        this.deviceId = null;
        this.status = STATUS_LOADING;
    }

    public PeerConnectionStatus(String deviceId, int status) {
        this.deviceId = deviceId;
        this.status = status;
    }

    @Override
    public int compareTo(PeerConnectionStatus o) {
        // Ordering is by device id first. When exactly one id is null, the result is -1 whichever
        // side is null. Equal ids with different statuses also return -1, so those entries never
        // compare as equal. For example, two entries with id "a" and statuses 1 and 5 give -1 in
        // both directions.
        int idCompare = 0;
        if (this.deviceId != null && o.deviceId != null) {
            idCompare = this.deviceId.compareTo(o.deviceId);
        } else if (this.deviceId == null && o.deviceId == null) {
            idCompare = 0;
        } else {
            idCompare = -1;
        }
        if (idCompare == 0 && this.status != o.status)
            return -1;
        return idCompare;
    }
}
