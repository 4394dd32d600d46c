/*
 * Stand-in for androidx.databinding.ObservableField (data-binding runtime, not served): an object
 * value that notifies its observers when set to a different reference.
 */
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
