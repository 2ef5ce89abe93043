/*
 * Has no fields, so no response body content is kept.
 */
package com.taldalio.mikucare.services.responses;

public class ClientResponse {
}
