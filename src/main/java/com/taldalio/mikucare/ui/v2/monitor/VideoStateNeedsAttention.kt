package com.taldalio.mikucare.ui.v2.monitor

// Video states treated as disconnected, unable to connect or offline
val VideoStateNeedsAttention: (Int) -> Boolean = { state ->
    state == 5 ||
        state == 6 ||
        state == 1 ||
        state == 8
}
