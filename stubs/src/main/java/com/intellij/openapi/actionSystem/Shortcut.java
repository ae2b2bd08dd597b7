// Stand-in for the host: a keyboard or mouse shortcut.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
  /** Whether the shortcut is pressed on the keyboard (not a mouse shortcut). */
  public boolean isKeyboard() {
    return false;
  }
}
