// Stand-in for the host: the RBS (Ruby type signature) language of the RBS engine.
package com.intellij.lang.ruby.rbs;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public final class RbsLanguage extends Language {
  private static final RbsLanguage INSTANCE = new RbsLanguage();

  private RbsLanguage() {
    super("RBS");
  }

  public static @NotNull RbsLanguage getInstance() {
    return INSTANCE;
  }
}
