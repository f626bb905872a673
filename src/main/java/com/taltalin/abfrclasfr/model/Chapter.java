/*
 * Holds one chapter's id, name, time text, link and active flag, and turns it into and out of a
 * Parcel. The Parcel constructor and writeToParcel must handle the fields in the same order (id,
 * chapter, time, link, active), or every later field reads garbage. CREATOR is what Parcel uses to
 * rebuild one chapter or an array of them.
 */
package com.taltalin.abfrclasfr.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a book, as the book server sends it. It travels inside Book's Parcel, so the
 * constructor reads the fields in the order writeToParcel writes them.
 */
public class Chapter implements Parcelable {
    private int id;
    private String chapter;
    private String time;
    private String link;
    /**
     * Only this field has a setter, so it is the one value that can change after construction.
     */
    private boolean active;

    public int getId() {
        return id;
    }
    public String getChapter() {
        return chapter;
    }
    public String getTime() {
        return time;
    }
    public String getLink() {
        return link;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }

    protected Chapter(Parcel in) {
        id = in.readInt();
        chapter = in.readString();
        time = in.readString();
        link = in.readString();
        // A boolean travels as one byte: any non-zero byte reads as true, and writeToParcel writes
        // 1 for true and 0 for false.
        active = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(chapter);
        dest.writeString(time);
        dest.writeString(link);
        dest.writeByte((byte) (active ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        // Zero, because a chapter holds no file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}
