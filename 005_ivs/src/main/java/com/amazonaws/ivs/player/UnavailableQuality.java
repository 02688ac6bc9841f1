package com.amazonaws.ivs.player;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about a {@link Quality} that cannot be selected, together with the filter and
 * authentication reasons that make it unavailable.
 */
public class UnavailableQuality {
    private final String name;
    private final String codecs;
    private final String variantSource;
    private final String variantId;
    private final String[] sourceGroups;
    private final int width;
    private final int height;
    private final String group;
    private final int bitrate;
    private final float framerate;

    private final List<String> filterReasons;
    private final List<String> authReasons;

    /**
     * Package-private, so only code in this package creates instances. Both reason lists are
     * copied here and again on every read.
     */
    UnavailableQuality(
        @NonNull String name,
        @NonNull String codecs,
        @NonNull String variantSource,
        @NonNull String variantId,
        @NonNull String[] sourceGroups,
        int width,
        int height,
        @NonNull String group,
        int bitrate,
        float framerate,
        @NonNull List<String> filterReasons,
        @NonNull List<String> authReasons) {
        this.name = name;
        this.codecs = codecs;
        this.variantSource = variantSource;
        this.variantId = variantId;
        this.sourceGroups = sourceGroups;
        this.width = width;
        this.height = height;
        this.group = group;
        this.bitrate = bitrate;
        this.framerate = framerate;
        // Copying here means later changes to the caller's list never alter the reasons held by
        // this object.
        this.filterReasons = new ArrayList<>(filterReasons);
        this.authReasons = new ArrayList<>(authReasons);
    }

    /**
     * Returns a tag that describes this {@link UnavailableQuality}.
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Returns the codecs used with this {@link UnavailableQuality}.
     */
    @NonNull
    public String getCodecs() {
        return codecs;
    }

    /**
     * Returns the source description for this {@link UnavailableQuality}.
     */
    @NonNull
    public String getVariantSource() {
        return variantSource;
    }

    /**
     * Returns the identifier of this {@link UnavailableQuality}.
     */
    @NonNull
    public String getVariantId() {
        return variantId;
    }

    /**
     * Returns a list of source group names.
     */
    @NonNull
    public String[] getSourceGroups() {
        return sourceGroups;
    }

    /**
     * Returns the width of this {@link UnavailableQuality}.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of this {@link UnavailableQuality}.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns a common identifier that groups together {@link Quality}s of the same track.
     */
    @NonNull
    public String getGroup() {
        return group;
    }

    /**
     * Returns the bitrate of this {@link UnavailableQuality}.
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Returns the framerate of this {@link UnavailableQuality}.
     */
    public float getFramerate() {
        return framerate;
    }

    /**
     * Returns a copy of the list of filter reasons why this {@link UnavailableQuality} can't be played.
     */
    @NonNull
    public List<String> getFilterReasons() {
        return new ArrayList<>(filterReasons);
    }

    /**
     * Returns a copy of the list of reasons why this {@link UnavailableQuality} can't be played based on the
     * stream authentication.
     */
    @NonNull
    public List<String> getAuthReasons() {
        return new ArrayList<>(authReasons);
    }

    /**
     * Equality uses only name, group, width, height, codecs, bitrate and framerate. Variant
     * source, variant id, source groups and both reason lists are ignored, so entries that differ
     * only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // one.
        if (o == null || getClass() != o.getClass()) return false;

        UnavailableQuality that = (UnavailableQuality) o;

        return name.equals(that.name) &&
            group.equals(that.group) &&
            width == that.width &&
            height == that.height &&
            codecs.equals(that.codecs) &&
            bitrate == that.bitrate &&
            framerate == that.framerate;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects get the same hash.
     */
    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + group.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + codecs.hashCode();
        result = 31 * result + bitrate;
        // floatToIntBits turns the framerate into its bit pattern so it can join the int hash.
        result = 31 * result + Float.floatToIntBits(framerate);
        return result;
    }
}
