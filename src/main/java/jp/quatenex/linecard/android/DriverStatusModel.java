/*
 * Parcelable holder of two invocation flags, together with intent action, result and request-code
 * constants. Each flag goes into the parcel as one byte through PseudoBoolean, explicit first and
 * then implicit, and the Parcel constructor reads them back in that same order. Any nonzero byte
 * reads back as true.
 */
package jp.quatenex.linecard.android;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverStatusModel implements Parcelable{

    public static final Parcelable.Creator<DriverStatusModel> CREATOR = new Parcelable.Creator<DriverStatusModel>() {
        @Override
        public DriverStatusModel createFromParcel(Parcel in) {
            return new DriverStatusModel(in);
        }

        @Override
        public DriverStatusModel[] newArray(int size) {
            return new DriverStatusModel[size];
        }
    };

    public static final String DRIVER_STATUS = "driverStatus";
    public static final String INTENT_ACTION_NAME = "jp.quatenex.linecard.android.ACTION_INVOKE";
    public static final String INTENT_RESULT_CARD_MADE = "jp.quatenex.linecard.android.CARD_MADE";
    public static final int INVOCATION_REQUEST = 8668;
    /**
     * Both flags default to false, so a model built with the no-arg constructor reports no
     * invocation from another.
     */
    private boolean explicitInvocation = false;

    private boolean implicitInvocation = false;

    public DriverStatusModel() {
        super();
    }

    /**
     * Reads must mirror writeToParcel's order; a new field has to be added at the same position in
     * both places.
     */
    public DriverStatusModel(Parcel in) {
        super();
        explicitInvocation = PseudoBoolean.toBoolean(in.readByte());
        implicitInvocation = PseudoBoolean.toBoolean(in.readByte());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(PseudoBoolean.toByte(explicitInvocation));
        dest.writeByte(PseudoBoolean.toByte(implicitInvocation));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    public boolean isExplicitInvocation() {
        return explicitInvocation;
    }

    public void setExplicitInvocation(boolean explicitInvocation) {
        this.explicitInvocation = explicitInvocation;
    }

    /**
     * True when either flag is set; false only when both are false.
     */
    public boolean isInvocationFromOther() {
        return explicitInvocation || implicitInvocation;
    }

    public boolean isImplicitInvocation() {
        return implicitInvocation;
    }

    public void setImplicitInvocation(boolean implicitInvocation) {
        this.implicitInvocation = implicitInvocation;
    }
}
