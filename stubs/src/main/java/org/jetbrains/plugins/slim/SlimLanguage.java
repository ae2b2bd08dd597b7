// Stand-in for the host: the Slim template language of the Slim plug-in.
package org.jetbrains.plugins.slim;

import com.intellij.lang.Language;

public class SlimLanguage extends Language {
  public static final SlimLanguage INSTANCE = new SlimLanguage();

  private SlimLanguage() {
    super("Slim");
  }
}
