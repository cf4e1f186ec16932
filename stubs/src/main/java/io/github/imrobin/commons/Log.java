// Stand-in for io.github.imrobin.commons, which no package registry serves: only the members this
// project calls.
package io.github.imrobin.commons;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {

    private Log() {
    }

    public static Logger get(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
