/*
 * Immutable push message that moves between components as a Parcelable intent extra.
 * writeToParcel() writes the id, body, link URL and media URL in that order, and CREATOR rebuilds
 * the message through the private Parcel constructor, which reads them back in the same order.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message from a data message's message_id, body, link_url and media_url. The last two may
 * be null.
 */
public class Message implements Parcelable {
    private final int id;
    private final String body;
    private final String linkUrl;
    private final String mediaUrl;

    public Message(final int id, final String body, final String linkUrl, final String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    private Message(final Parcel in) {
        // Java evaluates arguments left to right, so the reads match the write order in
        // writeToParcel(). Changing the order on only one side would swap the three strings
        // between fields.
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public int getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public String toString() {
        return "Message{id=" + id + ", body='" + body + "', linkUrl='" + linkUrl
                + "', mediaUrl='" + mediaUrl + "'}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(final Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(final int size) {
            return new Message[size];
        }
    };
}
