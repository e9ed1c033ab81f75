package com.evlelor.weather.live.local.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text and drawable id for one guide page. It is Parcelable so it can travel in a page's argument
 * Bundle.
 */
public class GuideStep implements Parcelable {

    public String text;
    public int drawableRes;

    public GuideStep(String text, int drawableRes) {
        this.text = text;
        this.drawableRes = drawableRes;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in GuideStep(Parcel): the string first, then
        // the int. A mismatch misreads the parcel.
        parcel.writeString(this.text);
        parcel.writeInt(this.drawableRes);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them.
     */
    protected GuideStep(Parcel in) {
        this.text = in.readString();
        this.drawableRes = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<GuideStep> CREATOR = new Parcelable.Creator<GuideStep>() {

        /*-----------------------------------------------------------------------------]
         ||  Parcel Creator
         |[-----------------------------------------------------------------------------]
         ||  Creates a new instance of ``GuideStep`` from data found in a ``Parcel``.
         ||
         ||  @param in A parcel that contains ``GuideStep`` data.
         ||
         ||  @return A new instance of ``GuideStep``.
         ||
         \*----------------------------------------------------------------------------*/
        public GuideStep createFromParcel(Parcel in) {
            return new GuideStep(in);
        }

        /*-----------------------------------------------------------------------------]
         ||  Parcel Array Creator
         |[-----------------------------------------------------------------------------]
         ||  Creates an empty array of ``GuideStep`` instances.
         ||
         ||  @param size The size of the array to create.
         ||
         ||  @return An empty array of ``GuideStep`` instances.
         ||
         \*----------------------------------------------------------------------------*/
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }

    };

}
