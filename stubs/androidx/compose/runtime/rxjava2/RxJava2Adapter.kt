// Stand-in for androidx.compose.runtime:runtime-rxjava2, which is not served here: an Observable's
// latest value as Compose State, subscribed while the composable is in the composition.
package androidx.compose.runtime.rxjava2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import io.reactivex.Observable

@Composable
fun <R, T : R> Observable<T>.subscribeAsState(initial: R): State<R> {
    // The state follows only onNext values here: no error handler is passed to subscribe, as in
    // the library's adapter.
    val state = remember { mutableStateOf(initial) }
    DisposableEffect(this) {
        val d = subscribe { state.value = it }
        onDispose { d.dispose() }
    }
    return state
}
