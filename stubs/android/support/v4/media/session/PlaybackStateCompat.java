package android.support.v4.media.session;

import android.media.session.PlaybackState;

/** Stand-in for the support library's PlaybackStateCompat: hands on to the framework's PlaybackState. */
public class PlaybackStateCompat {

    public static final int STATE_STOPPED = PlaybackState.STATE_STOPPED;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final int STATE_SKIPPING_TO_PREVIOUS = PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
    public static final int STATE_SKIPPING_TO_NEXT = PlaybackState.STATE_SKIPPING_TO_NEXT;

    private final PlaybackState state;

    PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    @Override
    public String toString() {
        return state.toString();
    }

    public static final class Builder {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        /**
         * Only state, position and speed can be set here; the support builder also sets actions,
         * buffered position and custom actions.
         */
        public Builder setState(int state, long position, float playbackSpeed) {
            builder.setState(state, position, playbackSpeed);
            return this;
        }

        public PlaybackStateCompat build() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
