/*
 * A Parcelable menu entry holding a code, name, icon URL, the decoded icon bitmap, page URL and
 * parent code, with plain getters and setters. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them.
 */
package android.mobile.ais.ecampus.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class EcMenu implements Parcelable {

    private int code;
    private String name;
    private String urlIcon;
    /**
     * A Bitmap is written into the parcel together with its pixels, so a large icon makes the
     * parcel large. A null icon is written and read back as null.
     */
    private Bitmap icon;
    private String url;
    private int parent;

    public EcMenu() {
    }

    /**
     * Must read in the same order writeToParcel writes; changing only one side shifts every later
     * field.
     */
    protected EcMenu(Parcel in) {
        code = in.readInt();
        name = in.readString();
        urlIcon = in.readString();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        url = in.readString();
        parent = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(name);
        dest.writeString(urlIcon);
        dest.writeParcelable(icon, flags);
        dest.writeString(url);
        dest.writeInt(parent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name to rebuild entries, and arrays of
     * them, from a parcel.
     */
    public static final Creator<EcMenu> CREATOR = new Creator<EcMenu>() {
        @Override
        public EcMenu createFromParcel(Parcel in) {
            return new EcMenu(in);
        }

        @Override
        public EcMenu[] newArray(int size) {
            return new EcMenu[size];
        }
    };

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }
}
