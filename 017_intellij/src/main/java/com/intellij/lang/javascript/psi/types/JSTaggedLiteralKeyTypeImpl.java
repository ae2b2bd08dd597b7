/*
 * Represents a string-literal key tied to the declaration that lists it, either a type alias, a
 * mapped type parameter or a variable, so that the key can be resolved back to its literal.
 * tryCreate builds one from the literal's position in the syntax tree, wrapping the owning
 * declaration in a named type, a mapped-type generic parameter or a typeof type. resolveKey takes
 * the source elements of that referenced type and searches the declared types, through
 * parentheses, unions and intersections, for a string literal type whose text equals the key. A
 * match becomes a property element built from the literal's expression; enum fields resolve to
 * their initializer instead.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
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
  public JSTaggedLiteralKeyTypeImpl(@NotNull final String literal, @NotNull final JSType referencedType, @NotNull final JSTypeSource source) {
    super(literal, referencedType, source);
  }

  @NotNull
  @Override
  protected JSLiteralKeyTypeBaseImpl createInstance(@NotNull String literal, @NotNull JSType referencedType, @NotNull JSTypeSource source) {
    return new JSTaggedLiteralKeyTypeImpl(literal, referencedType, source);
  }

  @NotNull
  @Override
  public String getTypeParserPrefix() {
    // Prefix that marks this kind of type in type parser text.
    return "#taggedliteralkey";
  }

  @Nullable
  @Override
  public ResolveResult[] resolveKey() {
    final JSType refType = getReferencedType();

    // For a composite type, each member's source element is tried in order and the first non-null
    // result wins; otherwise only the single referenced type's source is tried; null means nothing
    // matched.
    if (refType instanceof JSCompositeTypeImpl) {
      for(JSType typ:((JSCompositeTypeImpl)refType).getTypes()) {
        PsiElement alias = typ.getSource().getSourceElement();
        ResolveResult[] result = processAliasItem(this, alias);
        if (result != null) return result; 
      }
    } else {
      PsiElement alias = refType.getSource().getSourceElement();
      ResolveResult[] result = processAliasItem(this, alias);
      if (result != null) return result;
    }

    return null;
  }

  @Nullable
  private ResolveResult[] processAliasItem(JSTaggedLiteralKeyTypeImpl type, PsiElement alias) {
    // Returns null for any declaration kind not handled here, as well as for a variable without a
    // type declaration or an enum field without an initializer.
    if (alias instanceof TypeScriptTypeAlias) {
      JSTypeDeclaration typeDeclaration = ((TypeScriptTypeAlias)alias).getTypeDeclaration();

      return processTypeDeclaration(type, typeDeclaration);
    } else if (alias instanceof TypeScriptMappedTypeParameter) {
      TypeScriptMappedTypeParameter typeParameter = (TypeScriptMappedTypeParameter)alias;

      // The declaration taken from the mapped type parameter is searched the same way as an alias
      // body.
      JSTypeDeclaration typeDeclaration = typeParameter.getTypeElement_2();

      return processTypeDeclaration(type, typeDeclaration);
    } else if (alias instanceof JSVariable) {
      PsiElement typeElement = ((JSVariable)alias).getTypeElement();
      if (typeElement instanceof JSTypeDeclaration) {
        return processTypeDeclaration(type, (JSTypeDeclaration)typeElement);
      }
    } else if (alias instanceof TypeScriptEnumField) {
      JSExpression initializer = ((TypeScriptEnumField)alias).getInitializerOrStub();
      // An enum field resolves straight to its initializer, without comparing the initializer's
      // text with the key.
      if (initializer != null) {
        return new ResolveResult[] {
          new JSResolveResult(new TypeScriptLiteralBasedPropertyElementImpl(getLiteral(), initializer))
        };
      }
    }
    return null;
  }

  @Nullable
  public static JSLiteralKeyType tryCreate(@NotNull PsiElement sourceElement, @NotNull TypeScriptType parent, String literal) {
    // Climbs from the literal type through enclosing unions and intersections, then takes the
    // parent of that node as the owner; for example, in type K = "a" | "b", the literal "a" leads
    // to alias K and the resulting key refers to the named type K.
    PsiElement parentParent = TypeScriptPsiUtil.getParentTypeViaUnionsAndIntersections(parent, true);
    parentParent = parentParent.getParent();
    if (parentParent instanceof TypeScriptTypeAlias) {
      String name = ((TypeScriptTypeAlias)parentParent).getName();
      // An owner without a name yields null, since the referenced type is built from that name.
      if (name == null) return null;

      return new JSTaggedLiteralKeyTypeImpl(literal, JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(parentParent, true), JSTypeContext.INSTANCE),
                                               JSTypeSourceFactory.createTypeSource(sourceElement, true));
    } else if (parentParent instanceof TypeScriptMappedTypeParameter) {
      PsiElement mappedType = parentParent.getParent();
      // The parameter's parent must be a mapped type whose own type parameter exists and has a
      // name; that parameter's id then identifies the generic parameter the key refers to.
      if (!(mappedType instanceof TypeScriptMappedType)) return null;

      TypeScriptMappedTypeParameter parameter = ((TypeScriptMappedType)mappedType).getTypeParameter();
      if (parameter == null) return null;

      String name = parameter.getName();
      if (name == null) return null;
      JSTypeSubstitutor.JSTypeGenericId id = TypeScriptTypeParser.getTypeParameterId(parameter);
      return new JSTaggedLiteralKeyTypeImpl(literal, new TypeScriptMappedTypeGenericParameterImpl(id, JSTypeSourceFactory.createTypeSource(parentParent, true)),
                                               JSTypeSourceFactory.createTypeSource(sourceElement, true));
    } else if (parentParent instanceof JSVariable) {
      String name = ((JSVariable)parentParent).getName();
      if (name == null) return null;

      return new JSTaggedLiteralKeyTypeImpl(literal, new TypeScriptTypeOfJSTypeImpl(name, JSTypeSourceFactory.createTypeSource(parentParent, true)),
                                               JSTypeSourceFactory.createTypeSource(sourceElement, true));
    }

    return null;
  }

  @Nullable
  private static ResolveResult[] processTypeDeclaration(JSTaggedLiteralKeyTypeImpl type, @Nullable JSTypeDeclaration typeDeclaration) {
    // Parentheses are stripped before the check, and union and intersection members are searched
    // recursively, depth first, stopping at the first match.
    typeDeclaration = TypeScriptPsiUtil.unparenthesizeType(typeDeclaration);
    if (typeDeclaration instanceof TypeScriptStringLiteralType) {
      ResolveResult[] result = getResultFromSingleLiteralType(type, (TypeScriptStringLiteralType)typeDeclaration);
      if (result != null) return result;
    } else if (typeDeclaration instanceof TypeScriptUnionOrIntersectionType) {
      for(TypeScriptType typeUsage:((TypeScriptUnionOrIntersectionType)typeDeclaration).getTypes()) {
        ResolveResult[] result = processTypeDeclaration(type, typeUsage);
        if (result != null) return result;
      }
    }
    return null;
  }

  @Nullable
  private static ResolveResult[] getResultFromSingleLiteralType(JSTaggedLiteralKeyTypeImpl type, TypeScriptStringLiteralType typeDeclaration) {
    String literal = type.getLiteral();
    JSExpression expression = typeDeclaration.getExpression();
    if (expression == null) return null;
    // Matches when the literal type's inner text equals the key, e.g. key a against type "a"; a
    // literal type with no expression is skipped before the texts are compared.
    if (Objects.equals(typeDeclaration.getInnerText(), literal)) {
      return new ResolveResult[] {new JSResolveResult(new TypeScriptLiteralBasedPropertyElementImpl(literal, expression))};
    }
    return null;
  }
}
