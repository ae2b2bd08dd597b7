// Stand-in for the host: the variance of a generic type's parameter (Ruby type engine).
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

public enum RubyVariance {
  INVARIANT, COVARIANT, CONTRAVARIANT
}
