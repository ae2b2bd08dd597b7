// Stand-in for the host: the Haml template language of the Haml plug-in.
package org.jetbrains.plugins.haml;

import com.intellij.lang.Language;

public class HAMLLanguage extends Language {
  public static final HAMLLanguage INSTANCE = new HAMLLanguage();

  private HAMLLanguage() {
    super("HAML");
  }
}
