/*
 * Mutable body naming a shared user by email and user id; both fields start null.
 */
package com.taldalio.mikucare.services.requests;

public class DeleteDeviceUserRequest {

    public String email;
    public String userId;

}
