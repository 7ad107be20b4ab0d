package android.support.v4.media;

import android.media.MediaMetadata;

/** Stand-in for the support library's MediaMetadataCompat: hands on to the framework's MediaMetadata. */
public class MediaMetadataCompat {

    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_ALBUM = MediaMetadata.METADATA_KEY_ALBUM;

    private final MediaMetadata metadata;

    MediaMetadataCompat(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    public MediaMetadata getMediaMetadata() {
        return metadata;
    }

    /**
     * Only strings go in here; the support builder also takes longs, ratings and bitmaps.
     */
    public static final class Builder {
        private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

        public Builder putString(String key, String value) {
            builder.putString(key, value);
            return this;
        }

        public MediaMetadataCompat build() {
            return new MediaMetadataCompat(builder.build());
        }
    }
}
