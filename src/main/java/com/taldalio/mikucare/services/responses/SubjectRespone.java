/*
 * Holds a single success flag, false unless set.
 */
package com.taldalio.mikucare.services.responses;

public class SubjectRespone {
    public boolean success;
}
