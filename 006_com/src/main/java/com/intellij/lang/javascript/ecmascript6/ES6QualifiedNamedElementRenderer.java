package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.flex.JSQualifiedNamedElementRenderer;
import com.intellij.psi.PsiElement;

/** Shows an element of an ES6 module in a list: its name, with its namespace or its module file in parentheses. */
public class ES6QualifiedNamedElementRenderer<T extends PsiElement> extends JSQualifiedNamedElementRenderer<T> {
}
