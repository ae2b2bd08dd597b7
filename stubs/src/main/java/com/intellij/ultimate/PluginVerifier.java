// Stand-in for the host: the host's licence verifier of a plug-in. The stand-in host holds no licence, so it always refuses.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
    throw new IllegalStateException("The plug-in's licence is not verified");
  }
}
