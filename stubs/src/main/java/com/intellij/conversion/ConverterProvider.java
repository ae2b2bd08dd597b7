// Stand-in for the host: converts projects saved in an older form; the host runs its converter when a project is opened.
package com.intellij.conversion;

import org.jetbrains.annotations.NotNull;

public abstract class ConverterProvider {
  protected ConverterProvider(@NotNull String id) {
  }

  public abstract @NotNull String getConversionDescription();

  public abstract @NotNull ProjectConverter createConverter(@NotNull ConversionContext context);
}
