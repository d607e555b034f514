/*
 * A Parcelable user with a name, profile picture URL and e-mail. The tests read it as the KEY_USER
 * extra of the intent that opens MainActivity.
 */
package android.mobile.ais.ecampus.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    private String nama;
    private String urlProfile;
    private String email;

    public User() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them, so both methods must change
     * together.
     */
    protected User(Parcel in) {
        nama = in.readString();
        urlProfile = in.readString();
        email = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nama);
        dest.writeString(urlProfile);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild a User from a parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getUrlProfile() {
        return urlProfile;
    }

    public void setUrlProfile(String urlProfile) {
        this.urlProfile = urlProfile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
