// Stand-in for the host: a Java element that declares type parameters.
package com.intellij.psi;

public interface PsiTypeParameterListOwner extends PsiMember {
}
