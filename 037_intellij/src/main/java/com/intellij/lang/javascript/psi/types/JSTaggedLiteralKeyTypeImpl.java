/*
 * A literal key type that carries a referenced type naming the declaration that contains the
 * literal: a type alias, a mapped type parameter or a variable. tryCreate builds one from PSI by
 * walking from the literal's type up to the declaring element, and the source of the referenced
 * type is that element. resolveKey goes the other way. It takes that source element, or the source
 * of each member when the referenced type is composite, and reads its type declaration. It then
 * searches for a string literal type whose inner text equals the literal. The first match is
 * returned as a one-element result wrapping a literal-based property element; null means no match.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTaggedLiteralKeyTypeImpl extends JSLiteralKeyTypeBaseImpl {
  public JSTaggedLiteralKeyTypeImpl(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(literal, referencedType, source);
  }

  @NotNull
  @Override
  protected JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    return new JSTaggedLiteralKeyTypeImpl(literal, referencedType, source);
  }

  @Override
  @NotNull
  public String getTypeParserPrefix() {
    return "#taggedliteralkey";
  }

  @Override
  @Nullable
  public ResolveResult[] resolveKey() {
    JSType refType = getReferencedType();
    // Members of a composite are tried in order, and the first non-null result wins. For
    // referenced type A | B, if A's declaration has no matching literal but B's does, B's result
    // is returned.
    if (refType instanceof JSCompositeTypeImpl) {
      for (JSType typ : ((JSCompositeTypeImpl)refType).getTypes()) {
        // The source element may be null. processAliasItem then matches none of its instanceof
        // checks and returns null, so the loop moves on.
        PsiElement alias = typ.getSource().getSourceElement();
        ResolveResult[] result = processAliasItem(this, alias);
        if (result != null) {
          return result;
        }
      }
    }
    else {
      PsiElement alias = refType.getSource().getSourceElement();
      ResolveResult[] result = processAliasItem(this, alias);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] processAliasItem(JSTaggedLiteralKeyTypeImpl type, PsiElement alias) {
    if (alias instanceof TypeScriptTypeAlias) {
      JSTypeDeclaration typeDeclaration = ((TypeScriptTypeAlias)alias).getTypeDeclaration();
      return processTypeDeclaration(type, typeDeclaration);
    }
    else if (alias instanceof TypeScriptMappedTypeParameter) {
      TypeScriptMappedTypeParameter typeParameter = (TypeScriptMappedTypeParameter)alias;
      // getTypeElement_2 supplies the declaration that is searched for a mapped type parameter.
      JSTypeDeclaration typeDeclaration = typeParameter.getTypeElement_2();
      return processTypeDeclaration(type, typeDeclaration);
    }
    else if (alias instanceof JSVariable) {
      PsiElement typeElement = ((JSVariable)alias).getTypeElement();
      // A variable with no type element, or one that is not a JSTypeDeclaration, gives null.
      if (typeElement instanceof JSTypeDeclaration) {
        return processTypeDeclaration(type, (JSTypeDeclaration)typeElement);
      }
    }
    return null;
  }

  /**
   * Creates a {@link JSLiteralKeyType} for the literal whose referenced type points to the
   * type alias, mapped type parameter or variable that declares <code>parent</code>.
   * Returns null if there is no such declaration or it has no name.
   */
  @Nullable
  public static JSLiteralKeyType tryCreate(@NotNull PsiElement sourceElement, @NotNull TypeScriptType parent, String literal) {
    // The helper walks up from parent through enclosing union and intersection types. The parent
    // of its result is then checked as the declaring element.
    PsiElement parentParent = TypeScriptPsiUtil.getParentTypeViaUnionsAndIntersections(parent, true);
    parentParent = parentParent.getParent();
    if (parentParent instanceof TypeScriptTypeAlias) {
      String name = ((TypeScriptTypeAlias) parentParent).getName();
      // Every referenced type built here is looked up by name, so an unnamed declaration yields no
      // key type.
      if (name == null) return null;
      // The named type's source is the alias itself, which lets processAliasItem later find the
      // alias and read its declaration.
      return new JSTaggedLiteralKeyTypeImpl(literal,
                                            JSNamedType
                                              .createType(name, JSTypeSourceFactory
                                                .createTypeSource(parentParent, true), JSTypeContext.INSTANCE),
                                            JSTypeSourceFactory.createTypeSource(sourceElement, true));
    }
    else if (parentParent instanceof TypeScriptMappedTypeParameter) {
      PsiElement mappedType = parentParent.getParent();
      // The parameter must sit directly in a mapped type. The name comes from that mapped type's
      // parameter, while the source is still parentParent, which processAliasItem handles as a
      // TypeScriptMappedTypeParameter.
      if (!(mappedType instanceof TypeScriptMappedType)) return null;
      TypeScriptMappedTypeParameter parameter = ((TypeScriptMappedType) mappedType).getTypeParameter();
      if (parameter == null) return null;
      String name = parameter.getName();
      if (name == null) return null;
      return new JSTaggedLiteralKeyTypeImpl(literal,
                                            new JSMappedTypeGenericParameterImpl(name, JSTypeSourceFactory
                                              .createTypeSource(parentParent, true)),
                                            JSTypeSourceFactory.createTypeSource(sourceElement, true));
    }
    else if (parentParent instanceof JSVariable) {
      String name = ((JSVariable) parentParent).getName();
      if (name == null) return null;
      // The typeof type's source is the variable, so resolveKey later reads the variable's type
      // annotation.
      return new JSTaggedLiteralKeyTypeImpl(literal,
                                            new TypeScriptTypeOfJSTypeImpl(name, JSTypeSourceFactory
                                              .createTypeSource(parentParent, true)),
                                            JSTypeSourceFactory.createTypeSource(sourceElement, true));
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] processTypeDeclaration(JSTaggedLiteralKeyTypeImpl type, @Nullable JSTypeDeclaration typeDeclaration) {
    // Unwrapping parentheses lets ('a') match like 'a'. A null declaration matches neither branch
    // and gives null.
    typeDeclaration = TypeScriptPsiUtil.unparenthesizeType(typeDeclaration);
    if (typeDeclaration instanceof TypeScriptStringLiteralType) {
      ResolveResult[] result = getResultFromSingleLiteralType(type, (TypeScriptStringLiteralType)typeDeclaration);
      if (result != null) {
        return result;
      }
    }
    else if (typeDeclaration instanceof TypeScriptUnionOrIntersectionType) {
      // Union and intersection members are searched depth first. For literal 'b' in alias T = 'a'
      // | 'b', the member 'a' fails the text check and 'b' matches, so 'b' resolves.
      for (TypeScriptType typeUsage : ((TypeScriptUnionOrIntersectionType)typeDeclaration).getTypes()) {
        ResolveResult[] result = processTypeDeclaration(type, typeUsage);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] getResultFromSingleLiteralType(JSTaggedLiteralKeyTypeImpl type,
                                                                TypeScriptStringLiteralType typeDeclaration) {
    String literal = type.getLiteral();
    JSExpression expression = typeDeclaration.getExpression();
    // An expression is needed because the result element wraps it. Objects.equals also copes with
    // a null inner text, which simply never matches.
    if (expression != null && Objects.equals(typeDeclaration.getInnerText(), literal)) {
      return new ResolveResult[]{new JSResolveResult(new TypeScriptLiteralBasedPropertyElementImpl(literal, expression))};
    }
    return null;
  }
}
