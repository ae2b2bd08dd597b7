// Stand-in for the host: a class declaration of the unified syntax tree.
package org.jetbrains.uast;

public interface UClass extends UDeclaration, com.intellij.psi.PsiClass {
}
