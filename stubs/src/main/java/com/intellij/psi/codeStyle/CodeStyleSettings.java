// Stand-in for the host: the code-style settings of a project.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CodeStyleSettings {
  private final Map<Language, CommonCodeStyleSettings.IndentOptions> myIndentOptions = new HashMap<>();

  public @Nullable CommonCodeStyleSettings.IndentOptions getLanguageIndentOptions(@NotNull Language language) {
    return myIndentOptions.computeIfAbsent(language, l -> new CommonCodeStyleSettings.IndentOptions());
  }
}
