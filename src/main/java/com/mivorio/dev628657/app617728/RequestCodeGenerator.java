/*
 * Keeps one process-wide counter, so each call returns the next integer, starting at 1.
 */
package com.mivorio.dev628657.app617728;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents that differ only in extras stay
 * apart.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        // incrementAndGet is atomic, so threads calling at once still get distinct codes.
        return lastCode.incrementAndGet();
    }
}
