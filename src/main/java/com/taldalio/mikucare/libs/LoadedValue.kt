/*
 * Models a load as a sealed set of three states, so when expressions over it can be exhaustive.
 */
package com.taldalio.mikucare.libs

/**
 * A value that is being loaded: still LOADING, loaded (SUCCESS) or failed (ERROR).
 */
sealed class LoadedValue<out T, out E> {

    /**
     * Nothing in both type positions, with covariant parameters, lets this one object serve as any
     * LoadedValue<T, E>.
     */
    object LOADING : LoadedValue<Nothing, Nothing>()

    data class SUCCESS<out T, out E>(val value: T) : LoadedValue<T, E>()

    data class ERROR<out T, out E>(val error: E) : LoadedValue<T, E>()
}
