// Stand-in for the host: a control-flow node that marks a point (an exit, a join) rather than an element's own step.
package com.intellij.codeInsight.controlflow;

public interface TransparentInstruction extends Instruction {
}
