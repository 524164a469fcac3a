package com.brirotro.edu.exams;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For screens with long-running animations and countdowns (quiz play): frames stop moving the
 * clock by themselves, and waiting for a call lets one frame's time pass per round, so the view
 * traversals that hold the main looper's messages back still run while a countdown barely moves.
 */
final class Frames {

    private Frames() {
    }

    static void holdClock() {
        ShadowChoreographer.setPaused(true);
    }

    /** Like TestServer.await, one frame of time passing per round; fails after 10 seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the call");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
