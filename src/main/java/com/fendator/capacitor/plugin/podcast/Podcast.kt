/*
 * Holds one audio episode's URLs, display text and analytics tags, and turns them into a Media3
 * MediaItem for playback. The constructor strips audio file extensions from the title, so every
 * instance, including one rebuilt from a Parcel, carries the cleaned title. Parcel writing and
 * reading use the same six-string order, and equality and hashing cover all six fields.
 */
package com.fendator.capacitor.plugin.podcast

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

class Podcast : Parcelable {
    val audioUrl: String
    val imageUrl: String
    var title: String
        /**
         * Only the constructor assigns it, replacing the given title with the stripped one.
         */
        private set
    val subtitle: String
    val analyticsContentType: String
    val analyticsScope: String

    constructor(
        audioUrl: String,
        imageUrl: String,
        title: String,
        subtitle: String,
        analyticsContentType: String,
        analyticsScope: String
    ) {
        this.audioUrl = audioUrl
        this.imageUrl = imageUrl
        this.title = title
        this.subtitle = subtitle
        this.analyticsContentType = analyticsContentType
        this.analyticsScope = analyticsScope

        // Must run after the fields are set, since stripAudioExtensions reads the title just
        // assigned; "Episode 4.mp3" becomes "Episode 4".
        this.title = stripAudioExtensions()
    }

    /**
     * Reads the strings in the order writeToParcel writes them; a null string fails the non-null
     * assertion.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
    )

    /**
     * Every item built here gets the same media ID, whatever the podcast.
     */
    fun toMediaItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId("podcast")
            .setUri(Uri.parse(audioUrl))
            .setMimeType("audio/mpeg")
            .setMediaMetadata(buildMetadata())
            .build()
    }

    private fun buildMetadata(): MediaMetadata {
        return MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setArtist(subtitle)
            .also {
                // Artwork is set only for a non-empty image URL; an empty one leaves the metadata
                // without artwork.
                if (imageUrl.isNotEmpty()) {
                    it.setArtworkUri(Uri.parse(imageUrl))
                }
            }
            .setIsPlayable(true)
            .build()
    }

    /**
     * Removes each listed extension anywhere in the title, not only at its end, so "a.mp3 b"
     * becomes "a b".
     */
    private fun stripAudioExtensions() = title
        .replace(".mp3", "")
        .replace(".wav", "")
        .replace(".m4a", "")
        .replace(".ogg", "")

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeString(audioUrl)
        dest.writeString(imageUrl)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(analyticsContentType)
        dest.writeString(analyticsScope)
    }

    override fun toString(): String {
        return "Podcast(audioUrl=$audioUrl, " +
            "imageUrl=$imageUrl, " +
            "title=$title, " +
            "subtitle=$subtitle, " +
            "analyticsContentType=$analyticsContentType, " +
            "analyticsScope=$analyticsScope)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Podcast) return false
        if (audioUrl != other.audioUrl) return false
        if (imageUrl != other.imageUrl) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (analyticsContentType != other.analyticsContentType) return false
        if (analyticsScope != other.analyticsScope) return false
        return true
    }

    /**
     * Combines the six field hashes with multiplier 31 in declaration order, matching the fields
     * compared in equals.
     */
    override fun hashCode(): Int {
        var result = audioUrl.hashCode()
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + analyticsContentType.hashCode()
        result = 31 * result + analyticsScope.hashCode()
        return result
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Podcast> = object : Parcelable.Creator<Podcast> {
            override fun createFromParcel(parcel: Parcel): Podcast {
                return Podcast(parcel)
            }

            override fun newArray(size: Int): Array<Podcast?> {
                return arrayOfNulls(size)
            }
        }
    }
}
