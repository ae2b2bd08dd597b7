package com.intellij.lang.javascript.linter.jshint;

import com.intellij.lang.javascript.linter.option.OptionEnumVariant;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * JSHint options as written in a .jshintrc file or a jshint comment directive. The key is the name JSHint reads; the
 * default value is the value JSHint uses when the option is not given (null when it has none). PREDEF lists the
 * global names the code may use and is written as a separate global directive.
 */
public enum JSHintOption {
  BITWISE("bitwise", false),
  CURLY("curly", false),
  EQEQEQ("eqeqeq", false),
  FORIN("forin", false),
  FREEZE("freeze", false),
  NOARG("noarg", false),
  NONEW("nonew", false),
  UNDEF("undef", false),
  STRICT("strict", false),
  MAXLEN("maxlen", null),
  MAXPARAMS("maxparams", null),
  QUOTMARK("quotmark", false,
           new OptionEnumVariant<>(false, "Don't check"),
           new OptionEnumVariant<>(true, "Consistent"),
           new OptionEnumVariant<>("single", "Single"),
           new OptionEnumVariant<>("double", "Double")),
  UNUSED("unused", false,
         new OptionEnumVariant<>(false, "Don't check"),
         new OptionEnumVariant<>(true, "Last parameter"),
         new OptionEnumVariant<>("vars", "Only variables"),
         new OptionEnumVariant<>("strict", "All parameters")),
  BROWSER("browser", false),
  NODE("node", false),
  PREDEF("predef", null);

  @NotNull private final String myKey;
  @Nullable private final Object myDefaultValue;
  @NotNull private final List<OptionEnumVariant<?>> myEnumVariants;

  JSHintOption(@NotNull String key, @Nullable Object defaultValue, OptionEnumVariant<?>... enumVariants) {
    myKey = key;
    myDefaultValue = defaultValue;
    myEnumVariants = Collections.unmodifiableList(Arrays.asList(enumVariants));
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @Nullable
  public Object getDefaultValue() {
    return myDefaultValue;
  }

  /**
   * The fixed set of values the option takes, empty when it takes any value of its type.
   */
  @NotNull
  public List<OptionEnumVariant<?>> getEnumVariants() {
    return myEnumVariants;
  }
}
