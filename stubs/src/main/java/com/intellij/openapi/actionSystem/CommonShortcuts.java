// Stand-in for the host: common shortcut sets.
package com.intellij.openapi.actionSystem;

public final class CommonShortcuts {
  public static final ShortcutSet ENTER = new ShortcutSet() {};
  public static final ShortcutSet MOVE_UP = new ShortcutSet() {};
  public static final ShortcutSet MOVE_DOWN = new ShortcutSet() {};
}
