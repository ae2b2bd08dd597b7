// Stand-in for the host: the host's licence verifier of a plug-in; the stand-in host verifies nothing.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
  }
}
