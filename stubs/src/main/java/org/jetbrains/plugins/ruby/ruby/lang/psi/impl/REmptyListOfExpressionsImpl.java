// Stand-in for the host: the argument list of a call written without arguments.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl;

import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RListOfExpressions;

public abstract class REmptyListOfExpressionsImpl implements RListOfExpressions {
}
