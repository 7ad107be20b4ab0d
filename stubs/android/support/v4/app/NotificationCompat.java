package android.support.v4.app;

import android.app.PendingIntent;

/** Stand-in for the support library's NotificationCompat: the notification action it carries. */
public class NotificationCompat {

    /** A notification button: its icon, its title and the intent it sends. */
    public static class Action {
        public final int icon;
        public final CharSequence title;
        public final PendingIntent actionIntent;

        Action(int icon, CharSequence title, PendingIntent actionIntent) {
            this.icon = icon;
            this.title = title;
            this.actionIntent = actionIntent;
        }

        public static final class Builder {
            private final Action action;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                action = new Action(icon, title, intent);
            }

            public Action build() {
                // Same Action each call; the library builds anew.
                return action;
            }
        }
    }
}
