// Stand-in for the host: a Ruby regular expression literal.
package org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.stringLiterals;

import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RLiteral;

public interface RRegexpLiteral extends RLiteral {
}
