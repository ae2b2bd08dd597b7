// Stand-in for the host: a file property (such as its name) changed.
package com.intellij.openapi.vfs.newvfs.events;

public abstract class VFilePropertyChangeEvent extends VFileEvent {
  public abstract String getPropertyName();

  public Object getOldValue() {
    return null;
  }

  public Object getNewValue() {
    return null;
  }

  /** True when the change is a rename: the "name" property changed. */
  public boolean isRename() {
    return "name".equals(getPropertyName());
  }

  /** The path the file had before the change: another name after a rename, the same path otherwise. */
  public String getOldPath() {
    com.intellij.openapi.vfs.VirtualFile parent = getFile().getParent();
    return isRename() && parent != null ? parent.getPath() + "/" + getOldValue() : getFile().getPath();
  }
}
