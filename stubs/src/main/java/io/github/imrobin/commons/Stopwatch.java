// Stand-in for io.github.imrobin.commons, which no package registry serves: only the members this
// project calls.
package io.github.imrobin.commons;

public final class Stopwatch {

    private final long start = System.nanoTime();
    private long end;

    private Stopwatch() {
    }

    public static Stopwatch begin() {
        return new Stopwatch();
    }

    public void stop() {
        end = System.nanoTime();
    }

    /**
     * @return milliseconds from begin() to stop()
     */
    public long getDuration() {
        return (end - start) / 1000000;
    }
}
