// Stand-in for io.github.imrobin.commons, which no package registry serves: only the members this
// project calls.
package io.github.imrobin.commons;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true when s holds something other than white space
     */
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
