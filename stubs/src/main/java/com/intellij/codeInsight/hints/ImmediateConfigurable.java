// Stand-in for the host: the settings form of an inlay provider.
package com.intellij.codeInsight.hints;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public interface ImmediateConfigurable {
  @NotNull JComponent createComponent(@NotNull ChangeListener listener);

  /** The check boxes of the form, each bound to one settings flag; none unless the provider lists them. */
  default @NotNull java.util.List<Case> getCases() {
    return java.util.List.of();
  }

  /** The text of the check box that turns the whole kind of hints on. */
  default @NotNull String getMainCheckboxText() {
    return "";
  }

  /** One check box: its text, its id and the settings flag it reads and writes. */
  final class Case {
    public Case(@NotNull String name, @NotNull String id, @NotNull kotlin.reflect.KMutableProperty0<Boolean> property) {
    }
  }
}
