package com.opera.ognsdk.common;

/**
 * The events a game reports. The name is the Event parameter and the event column of eventsTable.
 */
public enum Event {
    GAME_LAUNCHED, GAME_EXITED, PLAY_BEGAN, PLAY_ENDED
}
