// Stand-in for the host: a named settings page.
package com.intellij.openapi.options;

public interface Configurable extends UnnamedConfigurable {
  String getDisplayName();

  /** A page with child pages. */
  interface Composite {
    Configurable @org.jetbrains.annotations.NotNull [] getConfigurables();
  }

  /** A page shown without margins. */
  interface NoMargin {
  }

  /** A page shown without a scroll pane. */
  interface NoScroll {
  }

  default @org.jetbrains.annotations.Nullable String getHelpTopic() {
    return null;
  }
}
