// Stand-in for the host: a provider of the scope that the references of a file resolve in (the program calls none of its members).
package com.intellij.psi;

public abstract class ResolveScopeProvider {
}
