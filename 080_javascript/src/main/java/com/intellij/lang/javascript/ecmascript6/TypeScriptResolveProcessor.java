/*
 * Indexes-free resolution of TypeScript references: candidates found by the inherited processor
 * are fed into a ResolveResultSink for the place, and at call sites each candidate is checked
 * against the call's argument types. The instance checkParameterTypes computes the argument types
 * once, collects explicit type arguments through addGenericArgumentsFromCall and hands both to the
 * static checkParameterTypes. That method finds parameter types from signatures, functions,
 * property signatures, interfaces or variables, using checkArgumentsForTypeElement for type
 * annotations. A mismatching candidate is kept only as a possible candidate with a problem key,
 * and getResultsAsResolveResults drops that key when it is the lone result; in strict type
 * contexts execute skips elements that are not named type definitions.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveProcessor extends TypeScriptQualifiedItemProcessor<ResolveResultSink> {
  /**
   * Argument types of the call that encloses place, filled on the first checkParameterTypes call
   * and reused for every later candidate, since the call is the same for the whole resolve.
   */
  private List<JSType> myArgumentTypes;
  /**
   * Fixed at construction: true only when the place is a reference expression in a strict type
   * context, and read by execute to filter candidates.
   */
  private final boolean myStrictTypeContext;

  public TypeScriptResolveProcessor(String referenceName, PsiFile containingFile, PsiElement _place) {
    super(new ResolveResultSink(_place, referenceName), containingFile);
    myStrictTypeContext = _place instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)_place);
  }

  @Override
  protected boolean needProcessTypeMembers(PsiElement element, PsiElement clazz) {
    if (clazz instanceof TypeScriptModule) {
      final String moduleName = ((TypeScriptModule)clazz).getName();
      String elementName = null;
      if (element instanceof PsiNamedElement) {
        elementName = ((PsiNamedElement)element).getName();
      } else if (element instanceof JSReferenceExpression) {
        elementName = ((JSReferenceExpression)element).getReferencedName();
      }
      if (Comparing.equal(elementName, moduleName)) {
        return true;
      }
    }

    return false;
  }

  @Override
  protected PsiElement checkParameterTypes(@NotNull PsiElement element) {
    // Assumes place sits directly under a JSCallExpression; the cast below throws otherwise.
    final PsiElement parent = place.getParent();

    // Lazy fill: the argument list is evaluated once per processor, not once per candidate.
    if (myArgumentTypes == null) {
      myArgumentTypes = new ArrayList<JSType>();
      for (JSExpression expression : ((JSCallExpression)parent).getArguments()) {
        myArgumentTypes.add(JSResolveUtil.getExpressionJSType(expression));
      }
    }

    // The generic arguments of the qualifier's type travel in the resolve state; here only the
    // call's own type arguments are collected.
    final Map<String, JSType> genericArguments = addGenericArgumentsFromCall(element, parent, null);

    // The Ref lets the static check swap the candidate for the member that actually matched, e.g.
    // an interface is replaced by its accepted call signature.
    final Ref<PsiElement> functionRef = Ref.create(element);
    final String problem = checkParameterTypes(functionRef, myArgumentTypes, genericArguments, parent instanceof JSNewExpression);
    // A mismatch records the element as a possible candidate with the problem key and returns
    // null, so it is not accepted as a valid result.
    if (problem != null) {
      addPossibleCandidateResult(element, problem);
      return null;
    }

    return functionRef.get();
  }

  @Nullable
  public static Map<String, JSType> addGenericArgumentsFromCall(PsiElement resolveResult,
                                                                PsiElement callExpression,
                                                                @Nullable Map<String, JSType> genericArguments) {
    // Elements that own no type parameters leave the incoming map untouched, so a null argument
    // stays null; owners always get a map, possibly empty.
    if (resolveResult instanceof TypeScriptTypeParameterListOwner) {
      if (genericArguments == null) {
        genericArguments = new THashMap<String, JSType>();
      }

      final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
      if (typeParameterList != null) {
        final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
        JSTypeDeclaration[] typeArguments = null;
        // Only a JSCallExpression's direct TypeScriptTypeArgumentList child supplies the method's
        // own type arguments, as in f<string>(x).
        if (callExpression instanceof JSCallExpression) {
          TypeScriptTypeArgumentList list = PsiTreeUtil.getChildOfType(callExpression, TypeScriptTypeArgumentList.class);
          if (list != null) typeArguments = list.getTypeArguments();
        }
        addExplicitGenericArguments(genericArguments, typeParameters, typeArguments);
      }

      // The enclosing class's type parameters are bound too, taking arguments only from a new
      // expression, e.g. a constructor of class C<T> reached through new C<number>() maps T to
      // number.
      final JSClass clazz = PsiTreeUtil.getParentOfType(resolveResult, JSClass.class);
      if (clazz instanceof TypeScriptTypeParameterListOwner) {
        final TypeScriptTypeParameterList classTypeParameterList = ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList();

        if (classTypeParameterList != null) {
          JSTypeDeclaration[] typeArguments = null;
          if (callExpression instanceof TypeScriptNewExpression) {
            typeArguments = ((TypeScriptNewExpression)callExpression).getTypeArguments();
          }

          final TypeScriptTypeParameter[] typeParameters = classTypeParameterList.getTypeParameters();
          addExplicitGenericArguments(genericArguments, typeParameters, typeArguments);

        }
      }
    }
    return genericArguments;
  }

  /**
   * A name is written when absent or when an explicit argument exists, so a binding is never
   * overwritten with null. Example: the method binds T to number, then the class's T has no
   * argument: T is present and type is null, so number is kept; an unbound name is stored as null.
   */
  private static void addExplicitGenericArguments(Map<String, JSType> genericArguments, TypeScriptTypeParameter[] typeParameters, JSTypeDeclaration[] typeArguments) {
    for(int i = 0; i < typeParameters.length; ++i) {
      // Arguments beyond the parameter count are ignored; parameters without an argument get null.
      JSType type = typeArguments != null && i < typeArguments.length ?
        TypeScriptTypeParser.buildTypeFromTypeScript(typeArguments[i]) : null;
      if (!genericArguments.containsKey(typeParameters[i].getName()) || type != null)  {
        genericArguments.put(
          typeParameters[i].getName(),
          type
        );
      }
    }
  }

  /**
   * Returns null when the arguments fit or when no parameter information is found, otherwise a
   * problem key; functionRef may be updated to the member that matched.
   */
  public static String checkParameterTypes(@NotNull Ref<PsiElement> functionRef, @Nullable List<JSType> argumentTypes, @Nullable Map<String,JSType> genericArguments, boolean inNewExpression) {
    final PsiElement function = functionRef.get();
    JSParameterList parameterList = null;
    List<JSParameterTypeDecorator> parameterTypes = null;

    if (function instanceof TypeScriptCallSignature) {
      // A call signature counts only when its constructor flag matches the expression kind;
      // otherwise parameterList stays null and the method returns null.
      if (inNewExpression == ((TypeScriptCallSignature)function).isConstructor()) {
        parameterList = ((TypeScriptCallSignature)function).getParameterList();
      }
    } else if (function instanceof JSFunction) {
      parameterList = ((JSFunction)function).getParameterList();
    } else if (function instanceof TypeScriptPropertySignature) {
      return checkArgumentsForTypeElement(
        functionRef,
        argumentTypes,
        genericArguments,
        inNewExpression,
        (TypeScriptType)((TypeScriptPropertySignature)function).getType()
      );
    } else if (function instanceof TypeScriptInterface) {
      return checkArgumentsForTypeElement(
        functionRef,
        argumentTypes,
        genericArguments,
        inNewExpression,
        ((TypeScriptInterface)function).getBody()
      );
    } else if (function instanceof TypeScriptVariable) {
      // An explicit annotation is checked through checkArgumentsForTypeElement; without one the
      // inferred type is used, and only a function type yields parameters.
      final TypeScriptType typeElement = (TypeScriptType)((TypeScriptVariable)function).getTypeElement();

      if (typeElement != null) {
        return checkArgumentsForTypeElement(
          functionRef,
          argumentTypes,
          genericArguments,
          inNewExpression,
          typeElement
        );
      }

      JSType type = JSTypeUtils.getValuableType(((TypeScriptVariable)function).getType());
      if (type instanceof JSFunctionTypeImpl) {
        parameterTypes = ((JSFunctionTypeImpl)type).getParameters();
      }
    }

    // Parameters from a declaration are turned into decorators, with generic arguments substituted
    // into each type and the optional, rest and explicitly-declared flags kept; parameters from a
    // variable's function type skip this substitution.
    if (parameterTypes == null && parameterList != null) {
      parameterTypes = new ArrayList<JSParameterTypeDecorator>();

      for(JSParameter p:parameterList.getParameters()) {
        JSType parameterType = p.getType();

        if (genericArguments != null && parameterType != null) {
          parameterType = JSTypeUtils.applyGenericArguments(parameterType, genericArguments);
        }

        JSParameterTypeDecoratorImpl typeDecorator = new JSParameterTypeDecoratorImpl(
          parameterType,
          p.isOptional(),
          p.isRest(),
          p.getTypeDecorator().isExplicitlyDeclared()
        );
        parameterTypes.add(typeDecorator);
      }
    }
    // No parameter information, for instance an unhandled element kind or a variable whose type is
    // not a function type, yields no problem.
    if (parameterTypes == null) return null;

    // Argument types are wrapped into decorators and compared with the parameter decorators; the
    // boolean flags are those defined by JSTypeUtils.areArgumentsAssignable.
    return JSTypeUtils.areArgumentsAssignable(
      parameterTypes,
      JSTypeUtils.getParameterTypeDecorators(argumentTypes), new ProcessingContext(),
      false, true, true
    ) ? null : "javascript.argument.types.mismatch";
  }

  /**
   * Object types try each call signature in order and accept the first that fits, writing it into
   * functionRef; e.g. signatures (x: string) and (x: number) called with a number fail on the
   * first and accept the second. No call signatures gives the does-not-evaluate-to-function key;
   * null or other types give a mismatch.
   */
  private static String checkArgumentsForTypeElement(@NotNull Ref<PsiElement> functionRef,
                                                     @Nullable List<JSType> argumentTypes,
                                                     @Nullable Map<String, JSType> genericArguments,
                                                     boolean inNewExpression,
                                                     @Nullable TypeScriptType type) {
    if (type instanceof TypeScriptObjectType) {
      TypeScriptTypeMember[] members = ((TypeScriptObjectType)type).getTypeMembers();
      boolean hasCallSignature = false;
      for (TypeScriptTypeMember member : members) {
        if (member instanceof TypeScriptCallSignature) {
          hasCallSignature = true;
          if (checkParameterTypes(
            Ref.<PsiElement>create(member),
            argumentTypes,
            genericArguments,
            inNewExpression
          ) == null) {
            functionRef.set(member);
            return null;
          }
        }
      }

      return hasCallSignature ? "javascript.argument.types.mismatch" : "javascript.term.does.not.evaluate.to.function";
    }

    if (type instanceof TypeScriptFunctionType) {
      // A fresh Ref is passed, so functionRef keeps pointing at the original candidate for
      // function types.
      return checkParameterTypes(
        Ref.<PsiElement>create(type),
        argumentTypes,
        genericArguments,
        inNewExpression
      );
    } else if (type instanceof TypeScriptSingleType) {
      // A named type is turned into a JSType and asked whether it can be called, or constructed
      // when inNewExpression, with these arguments.
      return JSTypeUtils.canBeCalledWithArguments(
          TypeScriptTypeParser.buildTypeFromTypeScript(type),
          argumentTypes,
          inNewExpression
        ) ? null : "javascript.argument.types.mismatch";
    }

    return "javascript.argument.types.mismatch";
  }
  @Override
  public ResolveResult[] getResultsAsResolveResults() {
    ResolveResult[] results = super.getResultsAsResolveResults();

    if (results.length == 1 && !results[0].isValidResult() && results[0] instanceof JSResolveResult &&
        ((JSResolveResult)results[0]).getResolveProblemKey() == "javascript.argument.types.mismatch") {
      results[0] = new JSResolveResult(results[0].getElement());
    }

    return results;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Returning true skips the element and lets processing continue with the next candidate.
    if (myStrictTypeContext && !TypeScriptPsiUtil.isNamedTypeDefinition(element)) return true;
    return super.execute(element, state);
  }
}
