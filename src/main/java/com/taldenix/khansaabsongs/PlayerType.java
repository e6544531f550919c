package com.taldenix.khansaabsongs;

/**
 * The player the screen uses; its ordinal is the PLAYER_TYPE extra (0).
 */
public enum PlayerType {
	STREAM
}
