/*
 * Holds what a resolved type name stands for: its text, the set of PSI elements that declare it,
 * and flags the constructor works out once from those elements. The flags are enum, enum with
 * literal values, enum literal, local, abstract, interface and typedef. Set iteration order
 * decides which element wins where several could apply, both in getDeclarationOfType and in the
 * flag loop. Equality and hashing use only the element set.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSResolvedTypeInfoImpl implements JSResolvedTypeInfo {
  @NotNull private final Set<? extends PsiElement> myElements;
  @NotNull private final String myResolvedType;
  private boolean myIsEnum;
  private boolean myIsEnumLiteral;
  private boolean myIsEnumWithLiteralValues;
  private boolean myIsLocal;
  private boolean myIsAbstract;
  private boolean myIsInterface;
  @Nullable private JSType myTypedef;

  public JSResolvedTypeInfoImpl(@NotNull String resolvedType,
                                @NotNull Collection<? extends PsiElement> elements) {
    myResolvedType = resolvedType;
    // Copying into a hash set drops duplicate elements, and later loops follow the set's order,
    // not the order of the given collection.
    myElements = ContainerUtil.newHashSet(elements);

    // Must run after myElements is assigned, because it reads the set.
    setTypeScriptAdditionalParams();
  }

  private void setTypeScriptAdditionalParams() {
    for (PsiElement element : myElements) {
      if (element instanceof TypeScriptTypeAlias) {
        myTypedef = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
        // The first type alias found stores its parsed declaration and stops the loop, so elements
        // after it in set order add no flags.
        break;
      }
      if (element instanceof JSClass) {
        if (!((JSClass)element).isNamespaceExplicitlyDeclared()) {
          // Once any class without an explicitly declared namespace sets this flag, it stays true.
          myIsLocal = true;
        }
        if (element instanceof TypeScriptClass) {
          // Plain assignment means the last TypeScriptClass or TypeScriptInterface reached in set
          // order decides myIsAbstract or myIsInterface.
          myIsAbstract = TypeScriptPsiUtil.isAbstractElement((TypeScriptClass)element);
        }
        else if (element instanceof TypeScriptInterface) {
          myIsInterface = ((TypeScriptInterface)element).isInterface();
        }
      }
      if (element instanceof TypeScriptEnum) {
        myIsEnum = true;
        // Starts as true, so an enum with no fields counts as having literal values. The first
        // field without a valid constant value makes it false.
        boolean withConstValues = true;
        for (JSElement e  : ((TypeScriptEnum)element).getFields()) {
          if (!((TypeScriptEnumField)e).getConstantValue().isValid()) {
            withConstValues = false;
            break;
          }
        }
        // An element that is an enum overwrites this flag, so with several enums the last one in
        // set order decides it.
        myIsEnumWithLiteralValues = withConstValues;
      }
      if (element instanceof TypeScriptEnumField) {
        myIsEnumLiteral = true;
      }
    }
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    return myResolvedType;
  }

  @Override
  @Nullable
  public <T extends PsiElement> T getDeclarationOfType(Class<T> clazz) {
    // Returns the first element in set order that is an instance of the class, or null if no
    // element is.
    for (PsiElement element : myElements) {
      if (clazz.isInstance(element)) {
        //noinspection unchecked
        return (T)element;
      }
    }
    return null;
  }

  @Override
  public @NotNull Collection<? extends PsiElement> getDeclarations() {
    return myElements;
  }

  @Override
  public boolean isEnum() {
    return myIsEnum;
  }

  @Override
  public boolean isEnumWithLiteralValues() {
    return myIsEnumWithLiteralValues;
  }

  @Override
  public boolean isEnumLiteral() {
    return myIsEnumLiteral;
  }

  @Override
  public boolean isInterface() {
    return myIsInterface;
  }

  @Override
  public boolean isLocal() {
    return myIsLocal;
  }

  @Override
  public boolean isAbstract() {
    return myIsAbstract;
  }

  @Override
  @Nullable
  public JSType getTypedef() {
    return myTypedef;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSResolvedTypeInfoImpl info = (JSResolvedTypeInfoImpl)o;

    // The resolved type text is ignored, so two infos with different text but the same
    // declarations are equal. This matches hashCode, which also uses only the elements.
    if (!Objects.equals(myElements, info.myElements)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myElements);
  }
}
