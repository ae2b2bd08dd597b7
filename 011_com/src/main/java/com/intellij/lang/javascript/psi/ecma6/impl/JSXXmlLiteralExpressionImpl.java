package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;

/** A JSX element: an XML literal written in JavaScript or TypeScript (React's tags). */
public class JSXXmlLiteralExpressionImpl extends JSXmlLiteralExpressionImpl {
}
