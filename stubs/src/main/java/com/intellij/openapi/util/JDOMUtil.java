// Stand-in for the host: JDOM helpers.
package com.intellij.openapi.util;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public final class JDOMUtil {
  private JDOMUtil() {
  }

  /** The root element of an XML file. */
  public static @NotNull Element load(@NotNull File file) throws JDOMException, IOException {
    return new SAXBuilder().build(file).getRootElement();
  }
}
