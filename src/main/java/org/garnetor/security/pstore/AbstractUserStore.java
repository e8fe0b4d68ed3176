package org.garnetor.security.pstore;

import java.util.ArrayList;

/**
 * Base of the user stores: tells listeners about deleted users and matches user id patterns.
 */
public abstract class AbstractUserStore implements UserStore {

    /**
     * Told when a user is deleted, so that what is bound to the user can go too.
     */
    public interface DeleteUserListener {
        void userDeleted(String userId);
    }

    private ArrayList listeners = new ArrayList();

    public synchronized void addDeleteUserListener(DeleteUserListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeDeleteUserListener(DeleteUserListener listener) {
        listeners.remove(listener);
    }

    protected void fireDeleteUserAction(String userId) {
        Object[] all;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners while being told.
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++) {
            ((DeleteUserListener) all[i]).userDeleted(userId);
        }
    }

    /**
     * Frees what the store holds.
     */
    public void destroy() {
    }

    /**
     * Matches a value against a pattern: with checkStart the value starts with it, with checkEnd
     * it ends with it, with both it contains it.
     */
    protected boolean match(String value, String pattern, boolean checkStart, boolean checkEnd) {
        // With both flags it is a contains match: pattern "li" matches "alice".
        if (checkStart && checkEnd) {
            return value.indexOf(pattern) >= 0;
        }
        if (checkEnd) {
            return value.endsWith(pattern);
        }
        // With neither flag set this is a prefix match as well.
        return value.startsWith(pattern);
    }
}
