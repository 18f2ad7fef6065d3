package com.welvitro.ready.core.event;

/**
 * Marker for messages posted on the event bus.
 */
public interface ReadyApiMessage {
}
