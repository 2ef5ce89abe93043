// Stand-in for RxBinding's RecyclerViewScrollEvent (com.jakewharton.rxbinding2.support.v7.widget,
// recyclerview-v7 module), on androidx's RecyclerView: one scroll of a list by dx, dy pixels.
package com.jakewharton.rxbinding2.support.v7.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Events are compared by identity, while RxBinding's events compare view, dx and dy.
 */
public final class RecyclerViewScrollEvent {
    private final RecyclerView view;
    private final int dx;
    private final int dy;

    RecyclerViewScrollEvent(RecyclerView view, int dx, int dy) {
        this.view = view;
        this.dx = dx;
        this.dy = dy;
    }

    public RecyclerView view() {
        return view;
    }

    public int dx() {
        return dx;
    }

    public int dy() {
        return dy;
    }
}
