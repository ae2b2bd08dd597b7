// Stand-in for the host: registers semantic providers.
package com.intellij.semantic;

import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class SemContributor {
  public static final ExtensionPointName<SemContributor> EP_NAME = ExtensionPointName.create("com.intellij.semContributor");

  public abstract void registerSemProviders(SemRegistrar registrar);
}
