/*
 * Holds a Subscription that may be null inside a non-null wrapper object.
 */
package com.taldalio.mikucare.models

class OptionalSubscription(val value: Subscription?)
