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

  private final Map<Language, CommonCodeStyleSettings> myCommonSettings = new java.util.concurrent.ConcurrentHashMap<>();

  /** The shared settings of the language, made once per settings. */
  public @NotNull CommonCodeStyleSettings getCommonSettings(@Nullable Language language) {
    return myCommonSettings.computeIfAbsent(language == null ? Language.ANY : language, CommonCodeStyleSettings::new);
  }

  private final java.util.Map<Class<?>, Object> myCustomSettings = new java.util.concurrent.ConcurrentHashMap<>();

  /** The settings object of the class, made once per settings through its constructor taking these settings, else its no-argument one. */
  @SuppressWarnings("unchecked")
  public <T> T getCustomSettings(@org.jetbrains.annotations.NotNull Class<T> aClass) {
    return (T)myCustomSettings.computeIfAbsent(aClass, c -> {
      try {
        for (java.lang.reflect.Constructor<?> constructor : c.getDeclaredConstructors()) {
          if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == CodeStyleSettings.class) {
            constructor.setAccessible(true);
            return constructor.newInstance(this);
          }
        }
        return c.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    });
  }
}
