/*
 * Request body wrapping a certificate string under a preset message id.
 */
package com.taldalio.mikucare.services.requests;

public class CertificateRequest {
	public String msg_id = "18";
	public String cert;
	
	public CertificateRequest(String certificate) {
		cert = certificate;
	}
}
