/*
 * Request body registering a purchase: platform fixed to android, plus the subscription SKU and
 * the purchase receipt token passed in.
 */
package com.taldalio.mikucare.services.requests;

public class RegisterDeviceRequest {
	
	public final String platform;
	public final String sku;
	public String platformReceiptToken;
	
	public RegisterDeviceRequest(String subscriptionSku, String purchaseToken) {
		this.platform = "android";
		this.sku = subscriptionSku;
		this.platformReceiptToken = purchaseToken;
	}
}
