/*
 * Uses new Handler() with no Looper argument, so it binds to the thread that creates the
 * TitleBlinker, and tick runs on that thread.
 */
package com.mivorio.dev628657.app617728;

import android.os.Handler;

/**
 * Calls a tick every blinkDelay ms while running, so the screen can blink a view (the current
 * time while paused). start() starts over steady: it drops pending ticks and stops running;
 * posting blinkRunnable and setting running resumes the ticks.
 */
class TitleBlinker {

    boolean running;
    Handler handler = new Handler();
    long blinkDelay = 500;
    Runnable blinkRunnable;

    TitleBlinker(final Runnable tick) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                // The check runs before every tick: once running is false, the runnable returns
                // without reposting and the loop ends.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, blinkDelay);
                }
            }
        };
    }

    void start() {
        // Removing queued callbacks first keeps a tick that is already scheduled from firing after
        // the reset.
        handler.removeCallbacks(blinkRunnable);
        running = false;
    }
}
