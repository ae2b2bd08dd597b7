// Stand-in for the host: a code-style page; a language's provider tells it which options to show, under which titles and groups.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CodeStyleSettingsCustomizable {
  String SPACES_AROUND_OPERATORS = "Around operators";
  String SPACES_BEFORE_PARENTHESES = "Before parentheses";
  String SPACES_BEFORE_LEFT_BRACE = "Before left brace";
  String SPACES_WITHIN = "Within";
  String SPACES_OTHER = "Other";
  String WRAPPING_CALL_CHAIN = "Chained method calls";

  /** Titles of the wrapping styles, by index with {@link #WRAP_VALUES}. */
  String[] WRAP_OPTIONS = {"Do not wrap", "Wrap if long", "Chop down if long", "Wrap always"};
  int[] WRAP_VALUES = {CommonCodeStyleSettings.DO_NOT_WRAP, CommonCodeStyleSettings.WRAP_AS_NEEDED,
    CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM, CommonCodeStyleSettings.WRAP_ALWAYS};

  /** Shows options of {@link CommonCodeStyleSettings} by field name. */
  void showStandardOptions(String @NotNull ... optionNames);

  /** Shows a field of the language's own settings class; the options are the choice titles and values, if any. */
  void showCustomOption(@NotNull Class<? extends CustomCodeStyleSettings> settingsClass, @NotNull String fieldName, @NotNull String title,
                        @Nullable String groupName, Object @NotNull ... options);

  void renameStandardOption(@NotNull String fieldName, @NotNull String newTitle);
}
