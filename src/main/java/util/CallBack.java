/*
 * A single no-argument callback hook that callers invoke for its side effects.
 */
package util;

public interface CallBack {
    public void call();
}
