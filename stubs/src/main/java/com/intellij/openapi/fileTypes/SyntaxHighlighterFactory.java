// Stand-in for the host: a factory of syntax highlighters, registered per language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SyntaxHighlighterFactory {
  public static final LanguageExtension<SyntaxHighlighterFactory> LANGUAGE_FACTORY = new LanguageExtension<>("com.intellij.lang.syntaxHighlighterFactory");
  private static final LanguageExtension<SyntaxHighlighter> LANGUAGE_HIGHLIGHTER = new LanguageExtension<>("com.intellij.lang.syntaxHighlighter");

  public abstract @NotNull SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile);

  /** The highlighter of a language file type's language; none for other file types. */
  public static @Nullable SyntaxHighlighter getSyntaxHighlighter(@NotNull FileType fileType, @Nullable Project project, @Nullable VirtualFile file) {
    return fileType instanceof LanguageFileType languageFileType ? getSyntaxHighlighter(languageFileType.getLanguage(), project, file) : null;
  }

  /** The language's registered factory's highlighter, else its registered highlighter. */
  public static @Nullable SyntaxHighlighter getSyntaxHighlighter(@NotNull Language language, @Nullable Project project, @Nullable VirtualFile file) {
    SyntaxHighlighterFactory factory = LANGUAGE_FACTORY.forLanguage(language);
    return factory == null ? LANGUAGE_HIGHLIGHTER.forLanguage(language) : factory.getSyntaxHighlighter(project, file);
  }
}
