/*
 * Parcelable holder of a contact's name, lookup key, photo URI, phone numbers, a selected flag and
 * a note; equality and hashing use only the name and the numbers.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactMember implements Parcelable{
    public String name;
    public String lookupKey;
    public String photoUri;
    public ArrayList<String> numbers = new ArrayList<>();
    public boolean selected = false;
    public String note;

    @Override
    public String toString() {
        String s = "";
        boolean first = true;
        s += name + "\n";
        for (String number : numbers) {
            s += ((first) ? "" : ",") + number;
            first = false;
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactMember) {
            ContactMember another = (ContactMember)o;
            if (this.name.equals(another.name)) {
                if (this.numbers.equals(another.numbers)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal members always produce the
        // same hash.
        int h = (name == null) ? 0 : name.hashCode();
        return 31 * h + ((numbers == null) ? 0 : numbers.hashCode());
    }

    public ContactMember () {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.lookupKey);
        dest.writeString(this.photoUri);
        dest.writeStringList(this.numbers);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeString(this.note);
    }

    protected ContactMember(Parcel in) {
        this.name = in.readString();
        this.lookupKey = in.readString();
        this.photoUri = in.readString();
        this.numbers = in.createStringArrayList();
        this.selected = in.readByte() != 0;
        this.note = in.readString();
    }

    public static final Parcelable.Creator<ContactMember> CREATOR = new Parcelable.Creator<ContactMember>() {
        public ContactMember createFromParcel(Parcel source) {
            return new ContactMember(source);
        }

        public ContactMember[] newArray(int size) {
            return new ContactMember[size];
        }
    };
}
