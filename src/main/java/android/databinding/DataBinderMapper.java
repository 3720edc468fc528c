package android.databinding;

/**
 * The mapper the binding compiler writes; ViewDataBinding reads the app's minimum SDK from it.
 */
class DataBinderMapper {
    /**
     * Must match the minimum SDK level the app declares.
     */
    static final int TARGET_MIN_SDK = 21;
}
