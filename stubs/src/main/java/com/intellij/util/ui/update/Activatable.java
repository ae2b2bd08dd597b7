// Stand-in for the host: a component listener told when its component is shown or hidden.
package com.intellij.util.ui.update;

public interface Activatable {
  default void showNotify() {
  }

  default void hideNotify() {
  }

  class Adapter implements Activatable {
  }
}
