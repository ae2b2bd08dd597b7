package com.intellij.lang.javascript.linter.option;

import com.intellij.lang.javascript.linter.jshint.JSHintOption;
import org.jetbrains.annotations.NotNull;

/**
 * Kinds of linter option values: an option is an enum option when it takes one of a fixed set of variants.
 */
public final class OptionTypes {
  private OptionTypes() {
  }

  public static boolean isEnumOption(@NotNull JSHintOption option) {
    return !option.getEnumVariants().isEmpty();
  }
}
