/*
 * Holds the single player type, whose ordinal is 0.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * The only player type; PLAYER_TYPE extras carry its ordinal.
 */
public enum PlayerType {
    STREAM
}
