/*
 * Parcelable holder for a contact ID, a name, a list of numbers and one primary number;
 * CallManagerClient flattens these into one entity per number and encodes them for the band.
 * Entities sort by the uppercase pinyin form of the name, while equals and hashCode cover all four
 * fields.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinUtil;

import java.util.ArrayList;

public class PhoneNumberEntity implements Parcelable, Comparable {
    private String contactId;
    private String name;
    /**
     * May be null; entities made by splitPhoneNumbers leave it null and carry a single number in
     * primaryNumber.
     */
    private ArrayList<String> numbers;
    private String primaryNumber;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, not a copy, so changes the caller makes show up in this
     * entity.
     */
    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(ArrayList<String> numbers) {
        this.numbers = numbers;
    }

    public String getPrimaryNumber() {
        return primaryNumber;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contactId);
        dest.writeString(this.name);
        dest.writeStringList(this.numbers);
        dest.writeString(this.primaryNumber);
    }

    public PhoneNumberEntity() {
    }

    protected PhoneNumberEntity(Parcel in) {
        this.contactId = in.readString();
        this.name = in.readString();
        this.numbers = in.createStringArrayList();
        this.primaryNumber = in.readString();
    }

    public static final Creator<PhoneNumberEntity> CREATOR = new Creator<PhoneNumberEntity>() {
        @Override
        public PhoneNumberEntity createFromParcel(Parcel source) {
            return new PhoneNumberEntity(source);
        }

        @Override
        public PhoneNumberEntity[] newArray(int size) {
            return new PhoneNumberEntity[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        if (another instanceof PhoneNumberEntity) {
            PhoneNumberEntity entity = (PhoneNumberEntity) another;
            String a = PinyinUtil.toPinyinUpperCase(this.name);
            String b = PinyinUtil.toPinyinUpperCase(entity.name);
            return a.compareTo(b);
        }
        return 0;
    }

    @Override
    public int hashCode() {
        int result = contactId != null ? contactId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        result = 31 * result + (primaryNumber != null ? primaryNumber.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PhoneNumberEntity) {
            PhoneNumberEntity entity = (PhoneNumberEntity) obj;
            // A null contactId or name on either side makes equals return false, unless both
            // sides are the same instance.
            if (entity.getContactId() != null
                    && this.contactId != null
                    && entity.getName() != null
                    && this.name != null) {
                // numbers and primaryNumber may be null only on both sides together: two non-null
                // values are compared with equals, two nulls match through ==, and a null against
                // a non-null fails. For example, two split entries with the same contactId, name
                // and primaryNumber, and null numbers, are equal.
                if (entity.getNumbers() != null && this.numbers != null) {
                    if (entity.getPrimaryNumber() != null && this.primaryNumber != null) {
                        return (entity.getContactId().equals(this.contactId) && (entity.getName().equals(this.name)) && (entity.getNumbers().equals(this.numbers)) && (entity.getPrimaryNumber().equals(this.primaryNumber)));
                    } else {
                        return (entity.getContactId().equals(this.contactId) && (entity.getName().equals(this.name)) && (entity.getNumbers().equals(this.numbers)) && (entity.getPrimaryNumber() == this.primaryNumber));
                    }

                } else if (entity.getNumbers() == this.numbers) {
                    if (entity.getPrimaryNumber() != null && this.primaryNumber != null) {
                        return (entity.getContactId().equals(this.contactId) && (entity.getName().equals(this.name)) && (entity.getPrimaryNumber().equals(this.primaryNumber)));
                    } else {
                        return (entity.getContactId().equals(this.contactId) && (entity.getName().equals(this.name)) && (entity.getPrimaryNumber() == this.primaryNumber));
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }
        return false;
    }
}
