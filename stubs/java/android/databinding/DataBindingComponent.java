/*
 * Stands in for android.databinding.DataBindingComponent of the Android data-binding runtime (not
 * served on Maven Central). The app's bindings declare no binding-adapter instances, so it is empty.
 */
package android.databinding;

public interface DataBindingComponent {
}
