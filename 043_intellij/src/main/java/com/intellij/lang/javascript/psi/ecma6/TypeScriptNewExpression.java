package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNewExpression;

/** A constructor call that may carry explicit type arguments (JSCallItem.getTypeArguments): new F&lt;T&gt;(...). */
public interface TypeScriptNewExpression extends JSNewExpression {
}
