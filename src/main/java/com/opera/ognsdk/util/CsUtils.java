/*
 * Maps one of four string event names to the matching Event constant and sends that constant
 * through the given OGN instance.
 */
package com.opera.ognsdk.util;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.common.Event;

public class CsUtils {
    public static final String GAME_LAUNCHED = "GAME_LAUNCHED";
    public static final String GAME_EXITED = "GAME_EXITED";
    public static final String PLAY_BEGAN = "PLAY_BEGAN";
    public static final String PLAY_ENDED = "PLAY_ENDED";

    public static void sendEvent(OGN ogn, String event) {
        // Names outside the four constants are silently ignored, and a null event throws
        // NullPointerException because equals is called on it.
        if (event.equals(GAME_LAUNCHED))
            ogn.sendEvent(Event.GAME_LAUNCHED);
        else if (event.equals(GAME_EXITED))
            ogn.sendEvent(Event.GAME_EXITED);
        else if (event.equals(PLAY_BEGAN))
            ogn.sendEvent(Event.PLAY_BEGAN);
        else if (event.equals(PLAY_ENDED))
            ogn.sendEvent(Event.PLAY_ENDED);
    }
}
