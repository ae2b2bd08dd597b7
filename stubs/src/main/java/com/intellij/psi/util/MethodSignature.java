// Stand-in for the host: a method's name and parameter types, compared by value.
package com.intellij.psi.util;

public interface MethodSignature {
}
