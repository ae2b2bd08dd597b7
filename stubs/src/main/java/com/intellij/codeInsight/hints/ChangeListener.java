// Stand-in for the host: told when an inlay provider's settings change on its settings form.
package com.intellij.codeInsight.hints;

public interface ChangeListener {
  void settingsChanged();
}
