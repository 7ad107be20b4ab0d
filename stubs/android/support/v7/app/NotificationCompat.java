package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * Stand-in for the support library's media NotificationCompat: hands on to the framework's
 * Notification.Builder and Notification.MediaStyle.
 */
public class NotificationCompat {

    /**
     * Only the setters below exist; the support builder has many more, such as priority and
     * auto-cancel.
     */
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setStyle(MediaStyle style) {
            builder.setStyle(style.style);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder addAction(android.support.v4.app.NotificationCompat.Action action) {
            builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.actionIntent).build());
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    /**
     * The support style also sets a cancel button and its intent; this one cannot.
     */
    public static class MediaStyle {
        final Notification.MediaStyle style = new Notification.MediaStyle();

        public MediaStyle setMediaSession(MediaSessionCompat.Token token) {
            style.setMediaSession(token.getToken());
            return this;
        }

        public MediaStyle setShowActionsInCompactView(int... actions) {
            style.setShowActionsInCompactView(actions);
            return this;
        }
    }
}
