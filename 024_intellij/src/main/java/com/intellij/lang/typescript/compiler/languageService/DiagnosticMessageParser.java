package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/** The parser of TypeScript diagnostic messages; the built code names it as the logging category of diagnostic templates. */
public final class DiagnosticMessageParser {
  public static final DiagnosticMessageParser INSTANCE = new DiagnosticMessageParser();

  private DiagnosticMessageParser() {
  }

  /** The message as one text fragment. */
  @NotNull
  public List<Fragment> parse(@NotNull String message, int code, @Nullable Project project, @Nullable LanguageServiceInfo info) {
    return Collections.singletonList(new Fragment(message));
  }

  /** The fragments' text, escaped so that type text such as Array&lt;T&gt; is not read as markup. */
  @NotNull
  public String fragmentsToHtml(@NotNull List<Fragment> fragments, @Nullable Project project) {
    StringBuilder result = new StringBuilder();
    for (Fragment fragment : fragments) {
      result.append(StringUtil.escapeXmlEntities(fragment.getText()));
    }
    return result.toString();
  }
}
