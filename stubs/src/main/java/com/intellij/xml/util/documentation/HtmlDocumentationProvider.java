// Stand-in for the host: the HTML documentation; the stand-in keeps no provider for scripts.
package com.intellij.xml.util.documentation;

public final class HtmlDocumentationProvider {
  private HtmlDocumentationProvider() {
  }

  public static void registerScriptDocumentationProvider(Object provider) {
  }
}
