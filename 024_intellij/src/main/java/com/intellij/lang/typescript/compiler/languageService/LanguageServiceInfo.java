package com.intellij.lang.typescript.compiler.languageService;

import org.jetbrains.annotations.Nullable;

/** What the running language service is: the path of its package, its version and the locale of its messages. */
public final class LanguageServiceInfo {
  @Nullable private final String myServicePath;
  @Nullable private final String myVersion;
  @Nullable private final String myLocale;

  public LanguageServiceInfo(@Nullable String servicePath, @Nullable String version, @Nullable String locale) {
    myServicePath = servicePath;
    myVersion = version;
    myLocale = locale;
  }
}
