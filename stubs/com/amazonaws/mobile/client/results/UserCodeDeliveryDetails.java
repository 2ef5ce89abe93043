// Stand-in for the AWS Android SDK's UserCodeDeliveryDetails (com.amazonaws.mobile.client.results):
// where a code was sent (masked) and by which medium.
package com.amazonaws.mobile.client.results;

/**
 * No attribute name here; the SDK's class also gives getAttributeName().
 */
public class UserCodeDeliveryDetails {
    private final String destination;
    private final String deliveryMedium;

    public UserCodeDeliveryDetails(String destination, String deliveryMedium) {
        this.destination = destination;
        this.deliveryMedium = deliveryMedium;
    }

    public String getDestination() {
        return destination;
    }

    public String getDeliveryMedium() {
        return deliveryMedium;
    }
}
