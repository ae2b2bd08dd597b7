package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.PsiBuilder;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class JSLanguageDialect extends Language {
  private final DialectOptionHolder myDialectOptionsHolder;

  /**
   * @param id            dialect id string
   * @param optionsHolder option holder for dialect
   * @param mimeTypes     additional mime types
   */
  public JSLanguageDialect(@NonNls @NotNull String id, @NotNull DialectOptionHolder optionsHolder, String... mimeTypes) {
    this(id, optionsHolder, JavascriptLanguage.INSTANCE, mimeTypes);
  }

  /**
   * @param id                     dialect id string
   * @param optionsHolder          option holder for dialect
   * @param baseLanguageDialect    base language of dialect
   * @param mimeTypes              additional mime types
   */
  public JSLanguageDialect(@NonNls @NotNull String id,
                           @NotNull DialectOptionHolder optionsHolder,
                           Language baseLanguageDialect,
                           String... mimeTypes) {
    super(baseLanguageDialect, id, mimeTypes);
    myDialectOptionsHolder = optionsHolder;
    // Dialects built on another dialect are also added to JavaScript's own dialect list; direct
    // dialects of JavaScript are listed there by the base constructor.
    if (baseLanguageDialect != JavascriptLanguage.INSTANCE) {
      JavascriptLanguage.INSTANCE.getDialects().add(this);
    }
  }

  @Override
  public void unregisterDialect(@NotNull Language dialect) {
    super.unregisterDialect(dialect);
    // Mirrors the constructor, so the dialect is dropped from JavaScript's list as well.
    JavascriptLanguage.INSTANCE.unregisterDialect(dialect);
  }

  /**
   * All dialect files are just js files
   *
   * @return "js"
   */
  @NonNls
  @Deprecated
  public String getFileExtension() {
    return "js";
  }

  @NotNull
  public final DialectOptionHolder getOptionHolder() {
    return myDialectOptionsHolder;
  }

  /**
   * True for the same dialect, or when the argument appears in this dialect's base chain. The walk
   * returns false at the first base that is not a JSLanguageDialect.
   */
  public boolean isAtLeast(@NotNull JSLanguageDialect dialect) {
    if (this == dialect) {
      return true;
    }
    Language base = getBaseLanguage();
    return base instanceof JSLanguageDialect ? ((JSLanguageDialect)base).isAtLeast(dialect) : false;
  }

  @Deprecated
  public Object createParser(@NotNull PsiBuilder psiBuilder) {
    return null;
  }

  public boolean isCaseSensitive() {
    return true;
  }
}
