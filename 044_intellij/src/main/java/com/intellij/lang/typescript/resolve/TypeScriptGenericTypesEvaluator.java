/*
 * Replaces TypeScript generic type parameters in a type with concrete types taken from a member
 * access qualifier or from a call. evaluateGenericsFromQualifier finds the class enclosing the
 * type's source element, resolves the qualifier's type to a class, and hands both to
 * processClassWithGenericArguments. That method climbs the extends and implements lists,
 * translating each supertype's type arguments through the parameter map of the level below, until
 * it reaches the enclosing class and applies the map to the type held in a Ref. evaluateGenerics
 * applies arguments inferred from the call before delegating to the base evaluator.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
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
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluator {

  /**
   * Shared instance, created on the first getInstance call.
   */
  private static TypeScriptGenericTypesEvaluator INSTANCE = null;

  protected TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new TypeScriptGenericTypesEvaluator();
    }
    return INSTANCE;
  }

  @NotNull
  @Override
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type, @NotNull JSExpression qualifier) {
    // Plain JavaScript or ES6 qualifiers go through the base evaluation first; TypeScript
    // qualifiers skip it.
    if (DialectDetector.isJavaScriptOrES6(qualifier)) type = super.evaluateGenericsFromQualifier(type, qualifier);
    if (!JSTypeUtils.hasGenericParameter(type)) {
      return type;
    }

    // The declaration the type comes from; the class enclosing it is the class whose parameters
    // must be bound.
    PsiElement definition = JSResolveUtil.unwrapProxy(type.getSource().getSourceElement());

    // The Ref lets processClassWithGenericArguments replace the type; if no class along the path
    // matches, the original type is returned unchanged.
    Ref<JSType> typeRef = Ref.create(type);

    JSType evaluated = JSResolveUtil.getExpressionJSType(qualifier);
    final List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(evaluated);

    // The qualifier's type carries explicit type arguments, e.g. a qualifier of type A<string>:
    // the name A is resolved from the definition's context and the arguments [string] are bound
    // starting at that class.
    if (arguments != null && definition != null) {
      final String s = JSTypeUtils.getQualifiedNameMatchingType(evaluated, false);
      if (s != null) {
        final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(s, definition);
        JSClass clazz = null;
        for (PsiElement o : result.getElements()) {
          if (o instanceof JSClass) {
            clazz = (JSClass)o;
            break;
          }
        }
        if (clazz instanceof TypeScriptTypeParameterListOwner) {
          processClassWithGenericArguments(
            clazz,
            arguments,
            PsiTreeUtil.getParentOfType(definition, JSClass.class),
            typeRef
          );
        }
      }
    }
    else if (evaluated instanceof JSTypeImpl) {
      // A qualifier type without arguments still walks the hierarchy, so explicit supertype
      // arguments such as class A extends B<number> bind B's parameters.
      final PsiElement definitionElement = ((JSTypeImpl)evaluated).getSource().getSourceElement();
      // The type source must have a source element here for name resolution to have a context.
      assert definitionElement != null;
      final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(evaluated.getTypeText(JSType.TypeTextFormat.SIMPLE), definitionElement);
      JSClass clazz = null;
      for (PsiElement o : result.getElements()) {
        if (o instanceof JSClass) {
          clazz = (JSClass)o;
          break;
        }
      }
      JSClass parent = PsiTreeUtil.getParentOfType(definition, JSClass.class);
      if (clazz != null && parent != null) {
        processClassWithGenericArguments(clazz, new ArrayList<JSType>(), parent, typeRef);
      }
    }

    return typeRef.get();
  }

  /**
   * Returns false once the required class is reached and the substitution applied, which stops the
   * search, and true when this path does not lead there. Example: class A<T> extends B<T[]>, with
   * a member of type U declared in B<U>, and qualifier A<string>: at A the map is T to string, B's
   * argument T[] becomes string[], the recursive call at B maps U to string[], and the member type
   * becomes string[].
   */
  public static boolean processClassWithGenericArguments(
    JSClass clazz,
    List<JSType> typeArgumentsList,
    JSClass requiredParentClass,
    Ref<JSType> appliedGenerics
  ) {
    // A class without a TypeScript type parameter list ends this path and reports not found, so
    // the caller keeps searching.
    if (!(clazz instanceof TypeScriptTypeParameterListOwner)) return true;
    if (clazz.isEquivalentTo(requiredParentClass)) {
      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList();
      // The map may be null when there are no arguments or no parameter list.
      Map<String, JSType> genericArguments = getMapFromClassTypeParametersToTypeArguments(typeParameterList, typeArgumentsList);
      appliedGenerics.set(JSTypeUtils.applyGenericArguments(appliedGenerics.get(), genericArguments));
      return false;
    }
    final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList();
    final List<JSReferenceExpression> allSuperReferences = new ArrayList<JSReferenceExpression>();
    final JSReferenceList extendsList = clazz.getExtendsList();
    final JSReferenceList implementsList = clazz.getImplementsList();
    final JSReferenceExpression[] extendsListExpressions = extendsList != null ? extendsList.getExpressions() : null;
    final JSReferenceExpression[] implementsListExpressions = implementsList != null ? implementsList.getExpressions() : null;

    if (extendsListExpressions != null) {
      allSuperReferences.addAll(Arrays.asList(extendsListExpressions));
    }
    if (implementsListExpressions != null) {
      allSuperReferences.addAll(Arrays.asList(implementsListExpressions));
    }
    if (!allSuperReferences.isEmpty()) {
      // Built once for this level and reused to translate the arguments of every supertype.
      Map<String, JSType> actualClassTypeParameters = getMapFromClassTypeParametersToTypeArguments(typeParameterList, typeArgumentsList);

      for (JSReferenceExpression superReference : allSuperReferences) {
        // Type arguments are read from the node right after the supertype reference; without one
        // the supertype is processed with an empty argument list.
        final PsiElement rightSibling = superReference.getNextSibling();
        final List<JSType> superClassArguments = new ArrayList<JSType>();
        if (rightSibling instanceof TypeScriptTypeArgumentList) {
          for (JSTypeDeclaration declaration : ((TypeScriptTypeArgumentList)rightSibling).getTypeArguments()) {
            JSType genericParamProcessedType = JSTypeUtils
              .applyGenericArguments(TypeScriptTypeParser.buildTypeFromTypeScript(declaration), actualClassTypeParameters);
            superClassArguments.add(genericParamProcessedType);
          }
        }
        final ResolveResult[] results = superReference.multiResolve(false);
        for (ResolveResult result : results) {
          final PsiElement element = result.getElement();
          // Only resolved classes that have the required class as a parent are followed, and the
          // first successful path ends the walk.
          if (element instanceof JSClass && JSInheritanceUtil.isParentClass((JSClass)element, requiredParentClass, false)) {
            if (!processClassWithGenericArguments((JSClass)element, superClassArguments, requiredParentClass, appliedGenerics)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Pairs parameters and arguments by position: parameters <K, V> with arguments [string] give {K:
   * string}, and surplus arguments are ignored. Returns null when the argument list is empty or
   * there is no parameter list.
   */
  @Nullable
  private static Map<String, JSType> getMapFromClassTypeParametersToTypeArguments(@Nullable final TypeScriptTypeParameterList typeParameterList, @NotNull final List<JSType> typeArgumentsList) {
    Map<String, JSType> genericArguments = null;
    final TypeScriptTypeParameter[] ownerTypeParameters;
    if (!typeArgumentsList.isEmpty() && typeParameterList != null) {
      // have generic actual arguments
      genericArguments = new THashMap<String, JSType>();
      ownerTypeParameters = typeParameterList.getTypeParameters();
      for (int i = 0; i < ownerTypeParameters.length; i++) {
        if (typeArgumentsList.size() > i) {
          genericArguments.put((ownerTypeParameters[i]).getName(), typeArgumentsList.get(i));
        }
      }
    }
    return genericArguments;
  }

  @Override
  @Nullable
  public JSType evaluateGenerics(@Nullable JSType type, JSExpression functionExpression, @Nullable PsiElement myDeclaredFunction) {
    if (type != null && functionExpression != null) {
      final PsiElement parent = functionExpression.getParent();

      // Arguments are inferred from the parent of the function expression and substituted before
      // the base evaluator runs.
      final java.util.Map<String, JSType> argumentsMap = TypeScriptResolveProcessor.addGenericArgumentsFromCall(myDeclaredFunction, parent, null);
      type = JSTypeUtils.applyGenericArguments(type, argumentsMap);
    }
    // The base evaluation runs in every case, including when the type or expression is null.
    return super.evaluateGenerics(type, functionExpression, myDeclaredFunction);
  }
}
