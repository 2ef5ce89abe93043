/*
 * Single notification reduced to its integer id, the only field kept.
 */
package com.taldalio.mikucare.services.responses;

public class MikucareNotification {

    public int id;

}
