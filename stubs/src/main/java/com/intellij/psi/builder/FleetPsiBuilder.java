// Stand-in for the host: the builder handed to an element type that parses its own contents.
package com.intellij.psi.builder;

import com.intellij.lang.PsiBuilder;

public interface FleetPsiBuilder<T> extends PsiBuilder {
}
