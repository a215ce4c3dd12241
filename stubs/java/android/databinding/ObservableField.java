/*
 * Stands in for android.databinding.ObservableField of the Android data-binding runtime (not served
 * on Maven Central): a value holder that notifies its observers when the value is set to another one.
 */
package android.databinding;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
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
