package android.databinding;

/**
 * The component that binding adapters are taken from; the app's layouts use no binding adapters,
 * so it declares none.
 */
public interface DataBindingComponent {
}
