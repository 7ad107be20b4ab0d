package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Stand-in for the support library's MediaSessionCompat: hands on to the framework's MediaSession
 * (flags, activity, metadata, playback state, token). Transport controls from this process's
 * MediaControllerCompat reach the callback on the thread that set it, as the framework would
 * deliver them.
 */
public class MediaSessionCompat {

    public static final int FLAG_HANDLES_MEDIA_BUTTONS = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;

    private final MediaSession session;
    private final Token token;
    private final MediaControllerCompat controller;
    private Callback callback;
    private Handler handler;
    private PlaybackStateCompat state;

    /**
     * The media button component and intent are ignored here; the support class uses them to
     * receive media buttons.
     */
    public MediaSessionCompat(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        session = new MediaSession(context, tag);
        token = new Token(session.getSessionToken(), this);
        controller = new MediaControllerCompat(this);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public void setActive(boolean active) {
        session.setActive(active);
    }

    public Token getSessionToken() {
        return token;
    }

    public void setCallback(final Callback callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        this.callback = callback;
        this.handler = new Handler(looper);
        session.setCallback(callback == null ? null : callback.framework, handler);
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        session.setMetadata(metadata == null ? null : metadata.getMediaMetadata());
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        this.state = state;
        session.setPlaybackState(state == null ? null : state.getPlaybackState());
    }

    public MediaControllerCompat getController() {
        return controller;
    }

    public void release() {
        callback = null;
        session.release();
    }

    PlaybackStateCompat getPlaybackState() {
        return state;
    }

    /** Runs a transport control on the callback's thread. */
    void dispatch(final Transport transport) {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) transport.send(callback);
            }
        });
    }

    interface Transport {
        void send(Callback callback);
    }

    public static final class Token {
        private final MediaSession.Token token;
        final MediaSessionCompat session;

        Token(MediaSession.Token token, MediaSessionCompat session) {
            this.token = token;
            this.session = session;
        }

        public MediaSession.Token getToken() {
            return token;
        }
    }

    public abstract static class Callback {

        /**
         * Only play, pause, skip to next or previous, stop and media-button events are forwarded;
         * the support callback also gets seek, rewind, fast-forward, play-from-media-id and more.
         */
        final MediaSession.Callback framework = new MediaSession.Callback() {
            @Override
            public void onPlay() {
                Callback.this.onPlay();
            }

            @Override
            public void onPause() {
                Callback.this.onPause();
            }

            @Override
            public void onSkipToNext() {
                Callback.this.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                Callback.this.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                Callback.this.onStop();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                return Callback.this.onMediaButtonEvent(mediaButtonIntent);
            }
        };

        public void onPlay() {
        }

        public void onPause() {
        }

        public void onSkipToNext() {
        }

        public void onSkipToPrevious() {
        }

        public void onStop() {
        }

        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return false;
        }
    }
}
