/*
 * Satisfies galleryfinal's PauseOnScrollListener with an empty body, so constructing it with
 * either pair of flags changes nothing.
 */
package com.example.be.bewebview;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

/**
 * The gallery's scroll listener (the stand-in gallery has no list to scroll, so the flags are not kept).
 */
public class GlidePauseOnScrollListener implements PauseOnScrollListener {

    public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
    }
}
