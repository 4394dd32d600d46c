/*
 * Stand-in for androidx.databinding.ObservableDouble (data-binding runtime, not served): a double value that
 * notifies its observers when set to a different value.
 */
package androidx.databinding;

public class ObservableDouble extends BaseObservable {
    private double mValue;

    public ObservableDouble() {
    }

    public double get() {
        return mValue;
    }

    public void set(double value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
