/*
 * Stand-in for androidx.databinding.ObservableBoolean (data-binding runtime, not served): a boolean value that
 * notifies its observers when set to a different value.
 */
package androidx.databinding;

public class ObservableBoolean extends BaseObservable {
    private boolean mValue;

    public ObservableBoolean() {
    }

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
