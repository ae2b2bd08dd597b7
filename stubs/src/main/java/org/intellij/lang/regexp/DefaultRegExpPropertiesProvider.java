// Stand-in for the host: the regular expression properties every host language knows; here it knows none.
package org.intellij.lang.regexp;

import org.jetbrains.annotations.NotNull;

public final class DefaultRegExpPropertiesProvider {
  private static final DefaultRegExpPropertiesProvider INSTANCE = new DefaultRegExpPropertiesProvider();

  public static DefaultRegExpPropertiesProvider getInstance() {
    return INSTANCE;
  }

  public String @NotNull [][] getKnownCharacterClasses() {
    return new String[0][];
  }
}
