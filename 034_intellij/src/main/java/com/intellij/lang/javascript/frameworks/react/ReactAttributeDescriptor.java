package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Attribute of a React component tag, backed by the declaration of the component's prop.
 */
public class ReactAttributeDescriptor implements XmlAttributeDescriptor {
  private final String myName;
  private final PsiElement myDeclaration;
  private final boolean myIsWeakResolve;

  protected ReactAttributeDescriptor(@NotNull String name, @NotNull PsiElement declaration, boolean isWeakResolve) {
    myName = name;
    myDeclaration = declaration;
    myIsWeakResolve = isWeakResolve;
  }

  public static @NotNull ReactAttributeDescriptor create(@NotNull String name, @NotNull PsiElement declaration, boolean isWeakResolve) {
    return new ReactAttributeDescriptor(name, declaration, isWeakResolve);
  }

  @Override
  public String getName() {
    return myName;
  }

  /** The type of the prop's declaration, or null when it has none. */
  public @Nullable JSType getValueType() {
    return ReactXmlExtension.getPropType(myDeclaration);
  }
}
