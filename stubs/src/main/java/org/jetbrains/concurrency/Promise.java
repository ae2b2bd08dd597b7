// Stand-in for the host: a result that may come later.
package org.jetbrains.concurrency;

public interface Promise<T> {
}
