/*
 * Picks a syntax highlighter for a file. It detects the file's JavaScript dialect within the
 * project, falls back to the default dialect options of JavascriptLanguage when detection gives
 * nothing, and builds an ECMAScript 6 highlighter or a plain JSHighlighter depending on the
 * options' isECMA6 flag.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6SyntaxHighlighterFactory;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSyntaxHighlighterFactory extends SyntaxHighlighterFactory {

  @NotNull
  @Override
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    final DialectOptionHolder optionHolder =
      ObjectUtils.coalesce(detectDialectFromVirtualFile(project, virtualFile), JavascriptLanguage.DIALECT_OPTION_HOLDER);
    return optionHolder.isECMA6
           ? new ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter(optionHolder)
           : new JSHighlighter(optionHolder);
  }

  @Nullable
  protected static DialectOptionHolder detectDialectFromVirtualFile(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // Detection needs both a project and a file; if either is null, or no dialect is found, null
    // is returned and the caller uses the defaults.
    if (virtualFile != null && project != null) {
      final JSLanguageDialect languageDialect = DialectDetector.getLanguageDialect(virtualFile, project);
      return languageDialect != null ? languageDialect.getOptionHolder() : null;
    }
    return null;
  }

}
