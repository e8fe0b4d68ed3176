package org.ixretia.security.policy;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The principals an UpdateablePolicy hands out, as its implementation fills them in.
 */
public class PrincipalEntries {
    private ArrayList principals = new ArrayList();

    public void add(Principal principal) {
        principals.add(principal);
    }

    public Iterator iterator() {
        // The iterator is backed by the list, so its remove takes principals out of it.
        return principals.iterator();
    }
}
