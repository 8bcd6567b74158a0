package pricing;

/**
 * Called when something the caller shows has changed.
 */
public interface Callback {
    void invoke();
}
