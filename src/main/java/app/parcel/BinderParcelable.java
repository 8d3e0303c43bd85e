/*
 * Parcelable that writes itself into a Parcel as a strong binder. On the first write it creates a
 * BinderStub for itself under the object's lock, so later writes, including concurrent ones, send
 * that same binder.
 */
package app.parcel;

import H0.TypedCreator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderParcelable implements Parcelable {
    public BinderInterface binder;

    public static final Creator<BinderParcelable> CREATOR = new TypedCreator(6);

    public void onCommand(int command, Bundle extras) {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        synchronized (this) {
            if (this.binder == null) {
                this.binder = new BinderStub(this);
            }

            dest.writeStrongBinder(this.binder.asBinder());
        }
    }
}
