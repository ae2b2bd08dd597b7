// Stand-in for the host: the token a plug-in hands to the host's licence verifier.
package com.intellij.ultimate;

public class UltimateVerifier {
}
