// Stand-in for the host: builds a piece of HTML.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public final class HtmlBuilder {
  private final StringBuilder myBuilder = new StringBuilder();

  public @NotNull HtmlBuilder append(@NotNull String text) {
    myBuilder.append(StringUtil.escapeXmlEntities(text));
    return this;
  }

  public @NotNull HtmlBuilder appendLink(@NotNull String target, @NotNull String text) {
    myBuilder.append("<a href=\"").append(StringUtil.escapeXmlEntities(target)).append("\">")
      .append(StringUtil.escapeXmlEntities(text)).append("</a>");
    return this;
  }

  public @NotNull HtmlBuilder append(@NotNull HtmlChunk chunk) {
    myBuilder.append(chunk);
    return this;
  }

  @Override
  public String toString() {
    return myBuilder.toString();
  }
}
