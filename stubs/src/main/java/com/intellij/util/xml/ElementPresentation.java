// Stand-in for the host: how a DOM element is shown (name, icon).
package com.intellij.util.xml;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ElementPresentation {
  default @Nullable String getElementName() {
    return null;
  }

  default @Nullable Icon getIcon() {
    return null;
  }

  default @Nullable String getTypeName() {
    return null;
  }
}
