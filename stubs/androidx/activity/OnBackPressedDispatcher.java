// Stand-in for androidx.activity's OnBackPressedDispatcher: the newest enabled callback takes a
// back press; with none enabled, the activity's default back action runs.
package androidx.activity;

import java.util.ArrayDeque;
import java.util.Deque;

public final class OnBackPressedDispatcher {
    private final Runnable fallbackOnBackPressed;
    private final Deque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    /** The owner is the activity that holds this dispatcher, so its callbacks live as long as it. */
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        // The owner is ignored here. androidx removes the callback when the owner's lifecycle is
        // destroyed.
        callbacks.push(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallbackOnBackPressed.run();
    }
}
