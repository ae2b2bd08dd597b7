// Stand-in for the host: the kind of a Ruby symbol (Ruby engine); only the kinds the code names.
package org.jetbrains.plugins.ruby.ruby.codeInsight.symbols;

public enum Type {
  CLASS, MODULE
}
