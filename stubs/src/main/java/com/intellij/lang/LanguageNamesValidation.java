// Stand-in for the host: the names validators the descriptor registers per language.
package com.intellij.lang;

import com.intellij.lang.refactoring.NamesValidator;

public final class LanguageNamesValidation extends LanguageExtension<NamesValidator> {
  public static final LanguageNamesValidation INSTANCE = new LanguageNamesValidation();

  private LanguageNamesValidation() {
    super("com.intellij.lang.namesValidator");
  }
}
