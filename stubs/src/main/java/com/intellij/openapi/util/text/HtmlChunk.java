// Stand-in for the host: a piece of HTML, either an element with its children or a line break.
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public class HtmlChunk {
  private final String myTag;
  private final StringBuilder myContent = new StringBuilder();

  private HtmlChunk(@NotNull String tag) {
    myTag = tag;
  }

  public static @NotNull HtmlChunk p() {
    return new HtmlChunk("p");
  }

  public static @NotNull HtmlChunk br() {
    return new HtmlChunk("br");
  }

  /** Adds text, with the characters HTML gives a meaning escaped. */
  public @NotNull HtmlChunk addText(@NotNull String text) {
    myContent.append(StringUtil.escapeXmlEntities(text));
    return this;
  }

  /** Adds HTML as it is. */
  public @NotNull HtmlChunk addRaw(@NotNull String html) {
    myContent.append(html);
    return this;
  }

  @Override
  public String toString() {
    return myTag.equals("br") ? "<br/>" : "<" + myTag + ">" + myContent + "</" + myTag + ">";
  }
}
