/*
 * Defines the SpEL language as a dialect whose base is the EL language. Its single shared instance
 * registers a SyntaxHighlighter when it is created and names its file type and display name.
 */
package com.intellij.spring.el;

import com.intellij.lang.InjectableLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SingleLazyInstanceSyntaxHighlighterFactory;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.psi.impl.source.jsp.el.ELLanguage;
import com.intellij.spring.el.highlighting.SpringELHighlighter;

import org.jetbrains.annotations.NotNull;

public class SpringELLanguage extends Language implements InjectableLanguage {
  /**
   * This is the only instance because the constructor is private, so the highlighter registration
   * in the constructor happens once.
   */
  public static final SpringELLanguage INSTANCE = new SpringELLanguage();

  private SpringELLanguage() {
    super(ELLanguage.INSTANCE, "SpEL");
    // Registers the highlighter explicitly for this language, and the lazy factory creates the
    // SpringELHighlighter when it is first needed.
    SyntaxHighlighterFactory.LANGUAGE_FACTORY.addExplicitExtension(this, new SingleLazyInstanceSyntaxHighlighterFactory() {
      @NotNull
      protected SyntaxHighlighter createHighlighter() {
        return new SpringELHighlighter();
      }
    });
  }

  public boolean isCaseSensitive() {
    return true;
  }

  public LanguageFileType getAssociatedFileType() {
    return SpringELFileType.INSTANCE;
  }

  @NotNull
  public String getDisplayName() {
    return "Spring EL";
  }
}
