// Stand-in for the host: a set of shortcuts.
package com.intellij.openapi.actionSystem;

public interface ShortcutSet {
  default Shortcut[] getShortcuts() {
    return new Shortcut[0];
  }
}
