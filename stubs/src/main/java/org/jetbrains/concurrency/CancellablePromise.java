// Stand-in for the host: a result that may come later and whose work may be cancelled.
package org.jetbrains.concurrency;

public interface CancellablePromise<T> extends Promise<T> {
}
