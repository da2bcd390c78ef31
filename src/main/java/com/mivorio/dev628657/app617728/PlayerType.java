/*
 * Names the ways the player can get audio; STREAM is the only one defined.
 */
package com.mivorio.dev628657.app617728;

/**
 * How the player gets its audio. STREAM plays each track from its source (or its cached copy).
 */
enum PlayerType {
    STREAM
}
