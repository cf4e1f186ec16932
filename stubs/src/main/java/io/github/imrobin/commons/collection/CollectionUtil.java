// Stand-in for io.github.imrobin.commons, which no package registry serves: only the members this
// project calls.
package io.github.imrobin.commons.collection;

import java.util.Collection;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
