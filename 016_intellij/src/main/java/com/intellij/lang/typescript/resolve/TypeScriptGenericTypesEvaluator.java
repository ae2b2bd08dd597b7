/*
 * Substitutes concrete types for TypeScript generic parameters in a member or call type, taking
 * arguments from the qualifier's type, the call site, or the extends and implements clauses.
 * evaluateGenericsFromQualifier starts from a member accessed through an expression, and
 * evaluateGenerics starts from a call. Both can use processClassWithGenericArguments, which walks
 * the class hierarchy from a starting class up to the class that declares the member. At each step
 * it remaps type arguments and writes the substituted type into a shared Ref. Helper methods read
 * the explicit type argument list after a heritage reference and pair parameter names with
 * arguments by position.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluator {

  protected TypeScriptGenericTypesEvaluator() {
  }

  /**
   * Shared instance, created on the first getInstance call and returned on every later one.
   */
  private static TypeScriptGenericTypesEvaluator INSTANCE = null;

  public static TypeScriptGenericTypesEvaluator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TypeScriptGenericTypesEvaluator();
    }

    return INSTANCE;
  }

  @SuppressWarnings("unchecked")
  @Override
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull final JSExpression qualifier, @NotNull JSReferenceExpression methodExpression) {
    // For JavaScript-dialect qualifiers the base evaluator runs first, and the TypeScript steps
    // below continue from its result.
    if (DialectDetector.isJavaScript(qualifier)) {
      type = super.evaluateGenericsFromQualifier(type, qualifier, methodExpression);
    }

    // Types with no generic parameter that are also not local JSTypeImpl types have nothing to
    // substitute and are returned unchanged.
    if (!JSTypeUtils.hasGenericParameter(type) && !(type instanceof JSTypeImpl && ((JSTypeImpl)type).isLocal())) {
      return type;
    }

    // The member type's source is the declaring function, unwrapped from any proxy; its enclosing
    // class later becomes the target of the hierarchy walk.
    PsiElement function = JSResolveUtil.unwrapProxy(type.getSource().getSourceElement());

    // Holds the type as it is rewritten; processClassWithGenericArguments replaces its contents in
    // place.
    final Ref<JSType> typeRef = Ref.create(type);
    JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);

    // When the qualifier's generic type carries outer arguments, they are substituted into the
    // member type before any class-based binding.
    if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl jsGenericType = (JSGenericTypeImpl)qualifierType;
      Map<String, JSType> outerArguments = jsGenericType.getOuterArguments();
      if (outerArguments != null) {
        typeRef.set(JSTypeUtils.applyGenericArguments(typeRef.get(), outerArguments));
      }
    }

    final JSType finalQualifierType = qualifierType;
    // For a record qualifier, a property signature named like the referenced member wins outright:
    // its declared type is returned, and substitutions already made in typeRef are dropped.
    if (finalQualifierType instanceof JSRecordType) {
      final String name = methodExpression.getReferenceName();
      for (JSRecordType.TypeMember member : ((JSRecordType)finalQualifierType).getTypeMembers()) {
        if (member instanceof JSRecordTypeImpl.PropertySignature && ((JSRecordTypeImpl.PropertySignature)member).getName().equals(name)) {
          JSType recordTypeProperty = ((JSRecordTypeImpl.PropertySignature)member).getType();
          if (null != recordTypeProperty) {
            return recordTypeProperty;
          }
        }
      }
    }

    // if js generic type is generic parameter - use its constraint type
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    // For example, a qualifier of type T where T extends Box<string> gives no arguments itself, so
    // Box<string> is used and yields [string].
    if (arguments == null && qualifierType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) {
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }

    // Generic qualifier such as Foo<string>: Foo is resolved relative to the function, the first
    // JSClass found is taken, and its parameters are bound to [string] on the way up to the
    // declaring class.
    if (arguments != null && function != null) {
      String name = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
      if (name != null) {
        JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(name, function);
        JSClass genericClass = null;
        for (PsiElement element : result.getElements()) {
          if (element instanceof JSClass) {
            genericClass = (JSClass)element;
            break;
          }
        }
        // The walk needs a class that owns type parameters and a class enclosing the function;
        // without either, typeRef keeps only the outer-argument result.
        if (genericClass instanceof TypeScriptTypeParameterListOwner) {
          JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(function, JSClass.class);
          if (parentClass != null) {
            processClassWithGenericArguments(genericClass, arguments, parentClass, typeRef);
          }
        }
      }
    }
    // Step for call expression (new A<A1, A2>()).doSomething()
    else if (qualifierType instanceof JSTypeImpl) {
      // A non-generic qualifier type is expected to carry a source element, which resolveTypeName
      // uses as the context for the simple type text.
      PsiElement source = qualifierType.getSource().getSourceElement();
      assert source != null;
      JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(qualifierType.getTypeText(JSType.TypeTextFormat.SIMPLE), source);
      JSClass aClass = null;
      for (PsiElement element : result.getElements()) {
        if (element instanceof JSClass) {
          aClass = (JSClass)element;
          break;
        }
      }
      // The walk starts with an empty argument list, so only arguments written in heritage
      // clauses, as in class B extends A<number>, reach the declaring class.
      JSClass requiredParentClass = PsiTreeUtil.getStubOrPsiParentOfType(function, JSClass.class);
      if (aClass != null && requiredParentClass != null) {
        processClassWithGenericArguments(aClass, new ArrayList<JSType>(), requiredParentClass, typeRef);
      }
    }

    return typeRef.get();
  }

  /**
   * Entry point that starts the walk with a fresh set of visited classes.
   */
  public static boolean processClassWithGenericArguments(
    @Nullable final JSClass aClass,
    List<JSType> typeArgumentsList,
    final JSClass requiredParentClass,
    Ref<JSType> appliedGenerics) {
    return processClassWithGenericArguments(
      aClass, typeArgumentsList, requiredParentClass, appliedGenerics, ContainerUtil.<JSClass>newHashSet()
    );
  }

  /**
   * Returning false stops the whole walk, either after the required class has been reached and
   * substituted or when a class repeats. Returning true means keep searching. Classes without
   * TypeScript type parameters return true and change nothing.
   */
  public static boolean processClassWithGenericArguments(
    @Nullable final JSClass aClass,
    List<JSType> typeArgumentsList,
    final JSClass requiredParentClass,
    Ref<JSType> appliedGenerics,
    @NotNull Set<JSClass> visitedClasses) {
    if (!(aClass instanceof TypeScriptTypeParameterListOwner)) {
      return true;
    }
    // At the declaring class, its own parameters are bound to the arguments that arrived along the
    // path, and the result is applied to the Ref.
    if (aClass.isEquivalentTo(requiredParentClass)) {
      TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
      Map<String, JSType> genericArguments = getMapFromClassTypeParametersToTypeArguments(typeParameterList, typeArgumentsList);
      appliedGenerics.set(JSTypeUtils.applyGenericArguments(appliedGenerics.get(), genericArguments));
      return false;
    }
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
    // Each entry pairs a heritage expression as written with the classes it resolves to; extends
    // entries come before implements entries.
    Collection<Pair<JSExpression, Collection<JSClass>>> superReferences = ContainerUtil.newArrayList();
    JSReferenceList extendsList = aClass.getExtendsList();
    JSReferenceList implementsList = aClass.getImplementsList();
    if (extendsList != null) {
      superReferences.addAll(extendsList.getResolvedExpressions());
    }
    if (implementsList != null) {
      superReferences.addAll(implementsList.getResolvedExpressions());
    }

    if (!superReferences.isEmpty()) {
      // For example, class B<T> extends A<T[]> reached with [string] maps {T→string}, so A is
      // visited with [string[]].
      Map<String, JSType> typeArguments = getMapFromClassTypeParametersToTypeArguments(typeParameterList, typeArgumentsList);
      for (Pair<JSExpression, Collection<JSClass>> reference : superReferences) {
        // Heritage references that resolve to no class are skipped.
        if (reference.second == null || reference.second.isEmpty()) {
          continue;
        }
        List<JSType> superclassTypeArguments = getTypeArgumentsForExpression(reference.first, typeArguments);
        for (JSClass jsSuperClass : reference.second) {
          // Only superclasses for which isParentClass holds with the required class are followed,
          // so branches are searched only toward the required class.
          if (JSInheritanceUtil.isParentClass(jsSuperClass, requiredParentClass, false)) {
            // A superclass already visited ends the entire walk with false, which keeps cyclic
            // hierarchies from recursing forever.
            if (!visitedClasses.add(jsSuperClass)) {
              return false;
            }
            // A false result from deeper down propagates at once, so the first path that reaches
            // the declaring class decides the substitution.
            if (!processClassWithGenericArguments(jsSuperClass, superclassTypeArguments, requiredParentClass, appliedGenerics, visitedClasses)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  @NotNull
  public static List<JSType> getTypeArgumentsForExpression(JSExpression reference, Map<String, JSType> typeArguments) {
    // The type argument list of a heritage clause is a later sibling of the reference expression;
    // whitespace tokens between them are skipped.
    PsiElement nextSibling = reference;
    do {
      nextSibling = nextSibling.getNextSibling();
    }
    while (nextSibling != null && nextSibling.getNode().getElementType() == JSTokenTypes.WHITE_SPACE);

    List<JSType> superclassTypeArguments = ContainerUtil.newSmartList();
    if (nextSibling instanceof TypeScriptTypeArgumentList) {
      for (JSTypeDeclaration typeArgument : ((TypeScriptTypeArgumentList)nextSibling).getTypeArguments()) {
        // Each written argument is parsed into a JSType. When a map is given, the current class's
        // parameter names inside it are replaced.
        JSType expandedType = TypeScriptTypeParser.buildTypeFromTypeScript(typeArgument);
        if (typeArguments != null) {
          expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
        }
        superclassTypeArguments.add(expandedType);
      }
    }
    // Empty, not null, when no type argument list follows the reference.
    return superclassTypeArguments;
  }

  @Nullable
  private static Map<String, JSType> getMapFromClassTypeParametersToTypeArguments(@Nullable TypeScriptTypeParameterList typeParameterList,
                                                                                 @NotNull List<JSType> typeArgumentsList) {
    // Returns null rather than an empty map when there are no arguments or no parameter list;
    // evaluateGenerics checks for null before merging.
    Map<String, JSType> genericArguments = null;
    if (!typeArgumentsList.isEmpty() && typeParameterList != null) {
      genericArguments = new THashMap<String, JSType>();
      TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
      // Pairing is positional: parameters <K, V> with [string] give {K→string}, and arguments
      // beyond the parameter count are ignored.
      for (int i = 0; i < parameters.length; i++) {
        if (typeArgumentsList.size() > i) {
          genericArguments.put(parameters[i].getName(), typeArgumentsList.get(i));
        }
      }
    }
    return genericArguments;
  }

  @Nullable
  @Override
  public JSType evaluateGenerics(@Nullable JSType type,
                                 JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 @Nullable final GenericErrorReporter reporter) {
    if (type != null && methodExpression != null) {
      PsiElement callExpression = methodExpression.getParent();

      // Bindings inferred from the call's arguments for the resolved function; the result may be
      // null.
      Map<String, JSType> map = TypeScriptResolveProcessor.addGenericArgumentsFromCall(resolvedFunction, callExpression, null);
      if (isConstructorSuperCall(resolvedFunction, methodExpression)) {
        TypeScriptClass tsClass = (TypeScriptClass)PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);
        if (tsClass != null && resolvedFunction instanceof TypeScriptFunction) {
          JSReferenceList list = tsClass.getExtendsList();
          if (list != null) {
            // If the resolved constructor is among the class's indirect super constructors, the
            // arguments written on the first extends entry are bound to that constructor's own
            // type parameters.
            if (tsClass.getIndirectSuperConstructors().contains(resolvedFunction)) {
              List<JSType> typesForGenerics = getTypeArgumentsForExpression(ArrayUtil.getFirstElement(list.getExpressions()), null);
              Map<String, JSType> argumentsFromSuper =
                getMapFromClassTypeParametersToTypeArguments(((TypeScriptFunction)resolvedFunction).getTypeParameterList(), typesForGenerics);
              if (argumentsFromSuper != null) {
                if (map == null) {
                  map = ContainerUtil.newTroveMap();
                }
                // Entries from the extends clause overwrite call-inferred entries with the same
                // parameter name.
                map.putAll(argumentsFromSuper);
              }
            }
            else {
              // Otherwise the walk goes from the current class to the class declaring the
              // constructor with no arguments, so only heritage-clause arguments are substituted.
              Ref<JSType> typeRef = Ref.create(type);
              processClassWithGenericArguments(tsClass, ContainerUtil.<JSType>emptyList(),
                                               PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class), typeRef);
              type = typeRef.get();
            }
          }
        }
      }

      // Call-derived bindings are applied last, after any hierarchy substitution, with errors
      // reported through the reporter.
      type = JSTypeUtils.applyGenericArguments(type, map, false, reporter);
    }
    // The base evaluator runs in every case, including when type or methodExpression is null.
    return super.evaluateGenerics(type, methodExpression, resolvedFunction, reporter);
  }

  /**
   * True for a super(...) call that resolves to a constructor; the second argument is the super
   * expression itself, whose parent must be the call.
   */
  private static boolean isConstructorSuperCall(PsiElement resolveResult, PsiElement callExpression) {
    return callExpression instanceof JSSuperExpression &&
           callExpression.getParent() instanceof JSCallExpression &&
           resolveResult instanceof JSFunction &&
           ((JSFunction)resolveResult).isConstructor();
  }
}
