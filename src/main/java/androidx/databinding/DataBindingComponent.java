package androidx.databinding;

/**
 * Written by hand as the data-binding compiler would: the app's layouts use no binding adapters
 * that need a component, so it has no methods.
 */
public interface DataBindingComponent {
}
