// Stand-in for the host: a method signature with its super-signatures.
package com.intellij.psi;

import com.intellij.psi.util.MethodSignature;

public interface HierarchicalMethodSignature extends MethodSignature {
}
