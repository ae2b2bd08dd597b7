// Stand-in for the host: builds a popup around a component (the popup is never shown here).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Dimension;

public interface ComponentPopupBuilder {
  default ComponentPopupBuilder setTitle(String title) {
    return this;
  }

  default ComponentPopupBuilder setMayBeParent(boolean mayBeParent) {
    return this;
  }

  default ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
    return this;
  }

  default ComponentPopupBuilder setFocusOwners(Component[] focusOwners) {
    return this;
  }

  default ComponentPopupBuilder setLocateWithinScreenBounds(boolean within) {
    return this;
  }

  default ComponentPopupBuilder setCancelOnOtherWindowOpen(boolean cancel) {
    return this;
  }

  default ComponentPopupBuilder setMovable(boolean movable) {
    return this;
  }

  default ComponentPopupBuilder setResizable(boolean resizable) {
    return this;
  }

  default ComponentPopupBuilder setSettingButtons(Component button) {
    return this;
  }

  default ComponentPopupBuilder setCancelOnWindowDeactivation(boolean cancel) {
    return this;
  }

  default ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
    return this;
  }

  default ComponentPopupBuilder setDimensionServiceKey(Project project, String key, boolean useForXYLocation) {
    return this;
  }

  default ComponentPopupBuilder setMinSize(Dimension minSize) {
    return this;
  }

  default ComponentPopupBuilder setCancelButton(IconButton cancelButton) {
    return this;
  }

  /**
   * Every setter above ignores its value and returns the builder, so this popup carries none of
   * those settings and, like every JBPopup here, never shows.
   */
  default JBPopup createPopup() {
    return new JBPopup() {
    };
  }
}
