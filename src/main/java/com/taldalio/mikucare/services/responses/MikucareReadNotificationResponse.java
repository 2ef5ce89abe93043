/*
 * Has no fields, so no body returned for a read is kept.
 */
package com.taldalio.mikucare.services.responses;

public class MikucareReadNotificationResponse {

}
