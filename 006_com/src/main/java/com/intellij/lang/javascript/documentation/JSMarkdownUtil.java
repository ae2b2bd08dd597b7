package com.intellij.lang.javascript.documentation;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jetbrains.annotations.NotNull;

/**
 * Markdown of documentation (a package's README) turned into the HTML that documentation popups show.
 */
public final class JSMarkdownUtil {
  private static final Parser PARSER = Parser.builder().build();
  // raw HTML of the text is shown as text, not run as markup
  private static final HtmlRenderer RENDERER = HtmlRenderer.builder().escapeHtml(true).build();

  private JSMarkdownUtil() {
  }

  public static @NotNull String toHtml(@NotNull String markdown) {
    return RENDERER.render(PARSER.parse(markdown));
  }
}
