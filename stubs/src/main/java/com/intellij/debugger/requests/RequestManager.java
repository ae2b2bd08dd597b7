// Stand-in for the host: makes requests to the debugged VM.
package com.intellij.debugger.requests;

import com.sun.jdi.request.ClassPrepareRequest;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RequestManager {
  @Nullable ClassPrepareRequest createClassPrepareRequest(@NotNull ClassPrepareRequestor requestor, @NotNull String pattern);
}
