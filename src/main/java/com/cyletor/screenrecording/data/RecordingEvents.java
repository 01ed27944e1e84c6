/*
 * Event types posted about a recording: it started, it failed to start, or it finished, with a
 * success flag.
 */
package com.cyletor.screenrecording.data;

public class RecordingEvents {

    public static class RecordingFinishedEvent {
        public boolean Succeeded;

        public RecordingFinishedEvent(boolean succeeded) {
            this.Succeeded = succeeded;
        }
    }

    public static class RecordingStartedEvent {}

    public static class RecordingFailedToStartEvent {}
}
