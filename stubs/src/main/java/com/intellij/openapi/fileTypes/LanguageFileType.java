// Stand-in for the host: a file type of a language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class LanguageFileType implements FileType {
  private final Language myLanguage;

  protected LanguageFileType(@NotNull Language language) {
    myLanguage = language;
  }

  public final @NotNull Language getLanguage() {
    return myLanguage;
  }

  /** Whether another file type of the same language comes first when the language is mapped to a file type. */
  public boolean isSecondary() {
    return false;
  }

  public @Nullable Icon getIcon() {
    return null;
  }
}
