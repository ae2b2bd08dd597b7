// Stand-in for the host: a Ruby string literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals;

import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RLiteral;

public interface RBaseString extends RLiteral {
}
