// Stand-in for the host: the Spring plug-in's base of a local Spring model built on one configuration element.
package com.intellij.spring.contexts.model;

import com.intellij.psi.PsiElement;

public abstract class AbstractSimpleLocalModel<T extends PsiElement> {
}
