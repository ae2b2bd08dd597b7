// Stand-in for the host: a change of a file property (such as its name).
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  /**
   * Values are not checked against the property here, unlike the platform's event.
   */
  public VirtualFilePropertyEvent(@Nullable Object requestor, @NotNull VirtualFile file, @NotNull String propertyName,
                                  @Nullable Object oldValue, @Nullable Object newValue) {
    super(requestor, file, file.getName(), file.getParent());
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public @NotNull String getPropertyName() {
    return myPropertyName;
  }

  public Object getOldValue() {
    return myOldValue;
  }

  public Object getNewValue() {
    return myNewValue;
  }
}
