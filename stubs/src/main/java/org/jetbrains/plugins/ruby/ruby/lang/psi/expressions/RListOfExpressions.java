// Stand-in for the host: a comma-separated list of Ruby expressions (call arguments).
package org.jetbrains.plugins.ruby.ruby.lang.psi.expressions;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RListOfExpressions extends RPsiElement {
}
