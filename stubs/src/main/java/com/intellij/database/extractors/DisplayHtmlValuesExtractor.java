// Stand-in for the host: writes rows as an HTML table for display.
package com.intellij.database.extractors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public class DisplayHtmlValuesExtractor extends HtmlValuesExtractor {
  private final Color myBackground;

  public DisplayHtmlValuesExtractor(@Nullable Color background, @NotNull ObjectFormatter formatter) {
    super(formatter);
    myBackground = background;
  }
}
