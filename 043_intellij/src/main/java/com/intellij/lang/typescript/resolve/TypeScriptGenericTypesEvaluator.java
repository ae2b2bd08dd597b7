/*
 * Refines the type of a member reached through a qualifier by substituting TypeScript generic type
 * arguments after the base evaluator has run. It takes the qualifier's type and any explicit type
 * arguments. From the qualifier's class it walks up the extends and implements clauses, rewriting
 * the arguments through each supertype's written type arguments, until it reaches the class
 * enclosing the type's source element. There the class's type parameters are bound by position and
 * applied to the type. A Ref carries the result out of the recursion. One shared instance is
 * created lazily by getInstance.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluator {
  private static TypeScriptGenericTypesEvaluator INSTANCE = null;

  public static TypeScriptGenericTypesEvaluator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TypeScriptGenericTypesEvaluator();
    }
    return INSTANCE;
  }

  protected TypeScriptGenericTypesEvaluator() {
  }

  @Override
  protected JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    type = super.evaluateGenericsFromQualifier(type, qualifier);
    // The base evaluator may already have resolved every generic parameter; then there is nothing
    // left to substitute.
    if (!JSTypeUtils.hasGenericParameter(type)) {
      return type;
    }
    JSTypeSource source = type.getSource();
    PsiElement sourceElement = source != null ? source.getSourceElement() : null;
    // The Ref starts with the unsubstituted type, so the type is returned unchanged if no walked
    // path reaches the required class.
    Ref<JSType> typeRef = Ref.create(type);
    JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier, qualifier.getContainingFile());
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    // Explicit arguments on the qualifier, e.g. x: Box<string> gives [string], are bound to the
    // parameters of Box at the start of the walk.
    if (arguments != null && sourceElement != null) {
      final JSClass genericClass = qualifierType.resolveClass();
      if (genericClass instanceof TypeScriptTypeParameterListOwner) {
        processClassWithGenericArguments(genericClass, arguments, PsiTreeUtil.getParentOfType(sourceElement, JSClass.class), typeRef);
      }
    } else if (qualifierType instanceof JSTypeImpl) {
      // Without explicit arguments, or without a source element, a plain class type is still
      // walked with an empty list. This lets clauses such as class StringBox extends Box<string>
      // supply the arguments.
      JSClass aClass = qualifierType.resolveClass();
      JSClass requiredParentClass = PsiTreeUtil.getParentOfType(sourceElement, JSClass.class);
      if (aClass != null && requiredParentClass != null) {
        processClassWithGenericArguments(aClass, new ArrayList<JSType>(), requiredParentClass,
                                         typeRef);
      }
    }
    return typeRef.get();
  }

  // Walks up the supertypes of aClass, substituting type arguments, until requiredParentClass is reached;
  // returns false once the generics have been applied to appliedGenerics.
  private static boolean processClassWithGenericArguments(JSClass aClass,
                                                          List<JSType> typeArgumentsList,
                                                          JSClass requiredParentClass,
                                                          Ref<JSType> appliedGenerics) {
    // True means "keep searching", so a class without a TypeScript type parameter list lets
    // sibling supertypes still be tried.
    if (!(aClass instanceof TypeScriptTypeParameterListOwner)) {
      return true;
    }
    // The declaring class is reached. Parameters are bound by position, and those beyond the
    // supplied arguments stay unbound: Box<T, U> reached with [string] maps only T to string. The
    // map stays null when the class has no parameter list.
    if (aClass.isEquivalentTo(requiredParentClass)) {
      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
      Map<String, JSType> genericArguments = null;
      if (typeParameterList != null) {
        genericArguments = new THashMap<String, JSType>();
        TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
        for (int i = 0; i < parameters.length; i++) {
          if (typeArgumentsList.size() > i)
            genericArguments.put(parameters[i].getName(), typeArgumentsList.get(i));
        }
      }
      appliedGenerics.set(JSTypeUtils.applyGenericArguments(appliedGenerics.get(), genericArguments));
      // False stops the whole walk, so the first matching path decides the result.
      return false;
    } else {
      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
      List<JSReferenceExpression> superReferences = new ArrayList<JSReferenceExpression>();
      JSReferenceList extendsList = aClass.getExtendsList();
      JSReferenceList implementsList = aClass.getImplementsList();
      JSReferenceExpression[] extendsListExpressions = extendsList != null ? extendsList.getExpressions() : null;
      JSReferenceExpression[] implementsListExpressions =
        implementsList != null ? implementsList.getExpressions() : null;
      if (extendsListExpressions != null) {
        superReferences.addAll(Arrays.asList(extendsListExpressions));
      }
      if (implementsListExpressions != null) {
        superReferences.addAll(Arrays.asList(implementsListExpressions));
      }
      if (!superReferences.isEmpty()) {
        // This class's own parameters are bound to the incoming arguments so they can be replaced
        // inside the arguments it passes to its supertypes.
        TypeScriptTypeParameter[] parameters = typeParameterList != null ? typeParameterList.getTypeParameters() : TypeScriptTypeParameter.EMPTY_ARRAY;
        Map<String, JSType> typeArguments = new THashMap<String, JSType>();
        for (int i = 0; i < parameters.length; i++) {
          if (typeArgumentsList.size() > i)
            typeArguments.put(parameters[i].getName(), typeArgumentsList.get(i));
        }
        for (JSReferenceExpression reference : superReferences) {
          // A supertype's arguments are taken from the element right after its reference. A
          // supertype written without arguments is not followed, so the walk does not continue
          // through it.
          PsiElement typeArgumentList = reference.getNextSibling();
          if (typeArgumentList instanceof TypeScriptTypeArgumentList) {
            List<JSType> superclassTypeArguments = new ArrayList<JSType>();
            for (TypeScriptType type : ((TypeScriptTypeArgumentList)typeArgumentList).getTypeArguments()) {
              // Example: class NumBox<V> extends Box<V[]> reached with [number] gives {V ->
              // number}, so Box receives [number[]].
              JSType expandedType =
                JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildTypeFromTypeScript(type), typeArguments);
              superclassTypeArguments.add(expandedType);
            }
            // A reference may resolve to several candidates; each is unwrapped and tried in turn
            // if it is a class.
            for (ResolveResult result : reference.multiResolve(false)) {
              PsiElement superClass = JSResolveUtil.unwrapProxy(result.getElement());
              if (superClass instanceof JSClass) {
                // The stop signal is passed upward as soon as any branch has applied the generics.
                if (!processClassWithGenericArguments((JSClass)superClass, superclassTypeArguments, requiredParentClass, appliedGenerics)) {
                  return false;
                }
              }
            }
          }
        }
      }
    }
    // No path from this class reached the required class.
    return true;
  }
}
