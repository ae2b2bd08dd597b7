// Stand-in for the host: a live-template variable that starts empty.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;

public class EmptyNode extends Expression {
}
