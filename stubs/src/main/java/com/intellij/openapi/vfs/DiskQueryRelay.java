// Stand-in for the host: runs a disk query on behalf of a cancellable caller.
package com.intellij.openapi.vfs;

import java.util.function.Function;
import org.jetbrains.annotations.NotNull;

public class DiskQueryRelay<Param, Result> {
  private final Function<? super Param, ? extends Result> myFunction;

  public DiskQueryRelay(@NotNull Function<? super Param, ? extends Result> function) {
    myFunction = function;
  }

  /** The stand-in runs the query on the calling thread. */
  public Result accessDiskWithCheckCanceled(Param arg) {
    return myFunction.apply(arg);
  }
}
