// Stand-in for the host: promise helpers.
package org.jetbrains.concurrency;

import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

public final class Promises {
  private Promises() {
  }

  /** A promise of the callback's outcome. */
  public static @NotNull Promise<Object> toPromise(@NotNull ActionCallback callback) {
    return new Promise<>() {
    };
  }
}
