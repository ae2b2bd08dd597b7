// Stand-in for the host: evaluates expressions in a suspended frame.
package com.intellij.xdebugger.evaluation;

public abstract class XDebuggerEvaluator {
}
