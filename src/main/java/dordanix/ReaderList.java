/*
 * A list of CardReader objects, as built by ReaderFactory.
 */
package dordanix;

import java.util.ArrayList;
import java.util.Iterator;

public final class ReaderList extends ArrayList<CardReader> {
    ReaderList() {
    }

    /**
     * Linear search that returns the first reader whose name exactly equals the given one, or null
     * if none match.
     */
    public final CardReader findReader(final String name) {
        final Iterator iter = iterator();
        while (iter.hasNext()) {
            final CardReader reader = (CardReader) iter.next();
            if (reader.getName().equals(name)) {
                return reader;
            }
        }
        return null;
    }
}
