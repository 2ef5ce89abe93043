/*
 * Acknowledgement body whose ack field is preset to the string "true", not a boolean.
 */
package com.taldalio.mikucare.services.requests;

public class MikuAck {
	
    public String ack = "true";
	
}
