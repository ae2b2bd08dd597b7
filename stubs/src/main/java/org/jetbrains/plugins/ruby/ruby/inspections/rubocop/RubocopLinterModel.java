// Stand-in for the host: the Ruby engine's RuboCop runner model (reports nothing here).
package org.jetbrains.plugins.ruby.ruby.inspections.rubocop;

import org.jetbrains.annotations.NotNull;

public final class RubocopLinterModel {
  private RubocopLinterModel() {
  }

  public static void showRubocopError(@NotNull String message) {
  }
}
