// Stand-in for the host: package management; here only the listener of an install and its error.
package com.intellij.webcore.packaging;

import org.jetbrains.annotations.Nullable;

public abstract class PackageManagementService {
  public interface Listener {
    void operationStarted(String packageName);

    void operationFinished(String packageName, @Nullable ErrorDescription errorDescription);
  }

  public static class ErrorDescription {
    private final String myMessage;

    public ErrorDescription(String message) {
      myMessage = message;
    }

    /** A description of the message, or null when there is no message. */
    public static @Nullable ErrorDescription fromMessage(@Nullable String message) {
      return message == null ? null : new ErrorDescription(message);
    }

    public String getMessage() {
      return myMessage;
    }
  }
}
