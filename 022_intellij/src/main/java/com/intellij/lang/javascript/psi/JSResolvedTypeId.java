package com.intellij.lang.javascript.psi;

/**
 * The identity of a resolved type, used as a key when types are compared or cached.
 */
public interface JSResolvedTypeId {
}
