package android.support.v4.media.session;

import android.content.Context;
import android.os.RemoteException;

/**
 * Stand-in for the support library's MediaControllerCompat, for a session in this process: its
 * transport controls reach the session's callback and it reads the session's playback state.
 */
public class MediaControllerCompat {

    private final MediaSessionCompat session;
    private final TransportControls controls;

    /**
     * Only this process's sessions; the library's reaches any.
     */
    public MediaControllerCompat(Context context, MediaSessionCompat.Token token) throws RemoteException {
        this(token.session);
    }

    MediaControllerCompat(MediaSessionCompat session) {
        this.session = session;
        controls = new TransportControls();
    }

    public TransportControls getTransportControls() {
        return controls;
    }

    public PlaybackStateCompat getPlaybackState() {
        return session.getPlaybackState();
    }

    public final class TransportControls {

        public void play() {
            session.dispatch(MediaSessionCompat.Callback::onPlay);
        }

        public void pause() {
            session.dispatch(MediaSessionCompat.Callback::onPause);
        }
    }
}
