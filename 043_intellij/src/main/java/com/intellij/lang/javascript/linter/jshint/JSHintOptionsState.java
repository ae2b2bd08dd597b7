package com.intellij.lang.javascript.linter.jshint;

import com.intellij.lang.javascript.linter.option.OptionEnumVariant;
import com.intellij.lang.javascript.linter.option.OptionTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The JSHint option values chosen on the settings page. Options not set keep their default value. The state is
 * immutable: a change makes a new state.
 */
public final class JSHintOptionsState {
  @NotNull private final Map<JSHintOption, Object> myValues;

  public JSHintOptionsState(@NotNull Map<JSHintOption, Object> values) {
    myValues = Collections.unmodifiableMap(values.isEmpty() ? new EnumMap<>(JSHintOption.class) : new EnumMap<>(values));
  }

  /**
   * All options in their settings page order.
   */
  @NotNull
  public List<JSHintOption> getOptions() {
    return Arrays.asList(JSHintOption.values());
  }

  @Nullable
  public Object getValue(@NotNull JSHintOption option) {
    return myValues.containsKey(option) ? myValues.get(option) : option.getDefaultValue();
  }

  /**
   * The variant of an enum option whose value is the option's value (compared as text, since a .jshintrc value may
   * be read as a string); the first variant when none matches.
   *
   * @throws IllegalArgumentException if the option takes no fixed set of values
   */
  @NotNull
  public OptionEnumVariant<?> getEnumVariant(@NotNull JSHintOption option) {
    if (!OptionTypes.isEnumOption(option)) {
      throw new IllegalArgumentException(option.getKey() + " is not an enum option");
    }
    String value = String.valueOf(getValue(option));
    for (OptionEnumVariant<?> variant : option.getEnumVariants()) {
      if (variant.getValue().toString().equals(value)) {
        return variant;
      }
    }
    return option.getEnumVariants().get(0);
  }
}
