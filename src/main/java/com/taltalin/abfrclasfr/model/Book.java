/*
 * Holds one audiobook's catalogue data, its chapter list and a favorite flag, and lets the whole
 * object travel through an Android Parcel. writeToParcel flattens the fields in a fixed order, and
 * the Parcel constructor, reached through CREATOR, reads them back in that same order. Apart from
 * the favorite flag, fields are set only by the Parcel constructor.
 */
package com.taltalin.abfrclasfr.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Book implements Parcelable{
    private int id;
    private int id_librivox;
    private String title;
    private String description;
    private String url_thumbnail;
    private String first_name;
    private String last_name;
    private String totaltime;
    private String copyright_year;
    /**
     * May be null; a presence byte written before the list keeps null distinct from an empty list
     * across a parcel round trip.
     */
    private ArrayList<Chapter> chapters;
    private boolean favorite;

    public int getId() {
        return id;
    }
    public int getId_librivox() {
        return id_librivox;
    }
    public String getTitle() {
        return title;
    }
    public String getDescription() {
        return description;
    }
    public String getUrl_thumbnail() {
        return url_thumbnail;
    }
    public String getFirst_name() {
        return first_name;
    }
    public String getLast_name() {
        return last_name;
    }
    public String getTotaltime() {
        return totaltime;
    }
    public String getCopyright_year() {
        return copyright_year;
    }
    public ArrayList<Chapter> getChapters() {
        return chapters;
    }
    public boolean isFavorite() {
        return favorite;
    }
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Reads values by position, so each read must match writeToParcel's write order and type
     * exactly; adding or reordering a field on one side only shifts every later value.
     */
    protected Book(Parcel in) {
        id = in.readInt();
        id_librivox = in.readInt();
        title = in.readString();
        description = in.readString();
        url_thumbnail = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        totaltime = in.readString();
        copyright_year = in.readString();
        // Presence byte: 0x01 means a chapter list follows and 0x00 means it was null, so chapters
        // comes back as null rather than empty.
        if (in.readByte() == 0x01) {
            chapters = new ArrayList<Chapter>();
            in.readList(chapters, Chapter.class.getClassLoader());
        } else {
            chapters = null;
        }
        // Any nonzero byte reads as true, which matches the 0x01/0x00 encoding writeToParcel uses.
        favorite = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(id_librivox);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url_thumbnail);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(totaltime);
        dest.writeString(copyright_year);
        if (chapters == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(chapters);
        }
        dest.writeByte((byte) (favorite ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild a Book from a Parcel, for example when one arrives in Intent
     * extras.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
