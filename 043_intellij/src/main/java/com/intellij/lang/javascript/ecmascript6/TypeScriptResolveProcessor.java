/*
 * Builds the resolve results for a member reference on a TypeScript qualifier type and filters
 * call candidates by their argument types. process first passes the members of a record-like
 * qualifier's source (an object type or an object literal) to this processor. It then maps the
 * qualifier class's type parameters to the qualifier's generic or array-element arguments in
 * myGenericArguments, which is set only while super.process runs. When the base processor calls
 * checkParameterTypes for a candidate, the call's argument types are computed once and cached, the
 * call's explicit type arguments are merged in, and the candidate is matched against its
 * parameters or its call signatures. At the end, a single argument-mismatch result is rebuilt
 * without its problem key.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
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
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveProcessor extends JSReferenceExpressionImpl.QualifiedItemProcessor {

  /**
   * Types of the arguments of the call at place's parent. They are computed on the first
   * checkParameterTypes call and reused for every later candidate; the field is null until then.
   */
  @Nullable
  private List<JSType> myArgumentTypes;

  /**
   * Maps type-parameter names to argument types for the qualifier being processed. It is filled in
   * process and reset to null once super.process returns.
   */
  @Nullable
  private Map<String, JSType> myGenericArguments;

  public TypeScriptResolveProcessor(final String referenceName, final PsiFile containingFile, final PsiElement _place) {
    super(referenceName, containingFile, _place);
  }

  @Override
  public void process(@NotNull JSType qualifierType, @NotNull BaseJSSymbolProcessor.EvaluateContext evaluateContext, PsiElement source) {
    JSTypeSource typeSource;

    // The source is assigned inside the condition, so only record or decorated types that have a
    // source reach the member lookup.
    if ((qualifierType instanceof JSRecordTypeImpl || qualifierType instanceof JSDecoratedTypeImpl) && (typeSource = qualifierType.getSource()) != null) {
      final PsiElement sourceElement = typeSource.getSourceElement();

      // The isValid checks skip source elements that are no longer valid PSI.
      if (sourceElement instanceof TypeScriptObjectType && sourceElement.isValid()) {
        ((TypeScriptObjectType)sourceElement).processDeclarations(this, ResolveState.initial(), null, place);
      }
      else if (sourceElement instanceof JSObjectLiteralExpression && sourceElement.isValid()) {
        // For an object literal, only the property with the referenced name is looked up, and it
        // is passed straight to execute instead of walking every declaration.
        final JSProperty property = ((JSObjectLiteralExpression)sourceElement).findProperty(getName());

        if (property != null) {
          execute(property, ResolveState.initial());
        }
      }
    }

    List<JSType> arguments = null;
    if (qualifierType instanceof JSGenericTypeImpl) {
      arguments = ((JSGenericTypeImpl)qualifierType).getArguments();
    }
    else if (qualifierType instanceof JSArrayTypeImpl) {
      // An array type is treated as a one-argument generic: its element type is paired with the
      // resolved class's first type parameter, e.g. string[] against a class with parameter T
      // gives T -> string.
      arguments = Arrays.asList(((JSArrayTypeImpl)qualifierType).getType());
    }

    if (arguments != null) {
      final JSClass aClass = qualifierType.resolveClass();
      if (aClass instanceof TypeScriptTypeParameterListOwner) {
        final TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)aClass).getTypeParameterList();
        if (typeParameterList != null) {
          // A fresh map replaces any earlier one. If the class has no type parameter list, the
          // field keeps its null value.
          myGenericArguments = new THashMap<>();
          final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
          // Pairs are made by position up to the shorter length. For example, parameters <K, V>
          // with a single argument number map only K -> number, and any surplus arguments are
          // ignored.
          for (int i = 0; i < Math.min(typeParameters.length, arguments.size()); i++) {
            myGenericArguments.put(typeParameters[i].getName(), arguments.get(i));
          }
        }
      }
    }
    super.process(qualifierType, evaluateContext, source);
    // The reset keeps this qualifier's mapping from being applied to the next qualifier processed.
    myGenericArguments = null;
  }

  @Override
  protected boolean needProcessTypeMembers(PsiElement element, PsiElement clazz) {
    // Members of a TypeScript module are processed when the element's name equals the module's
    // name. Comparing.equal is null-safe, so an element with no name also matches a module whose
    // name is null.
    if (clazz instanceof TypeScriptModule) {
      String moduleName = ((TypeScriptModule)clazz).getName();
      String elementName = null;
      if (element instanceof PsiNamedElement) {
        elementName = ((PsiNamedElement)element).getName();
      }
      else if (element instanceof JSReferenceExpression) {
        elementName = ((JSReferenceExpression)element).getReferencedName();
      }

      if (Comparing.equal(elementName, moduleName)) {
        return true;
      }
    }

    return super.needProcessTypeMembers(element, clazz);
  }

  @Override
  protected PsiElement checkParameterTypes(@NotNull PsiElement element) {
    // The cast below needs place's parent to be a JSCallExpression; this method depends on being
    // called only for references used as a callee.
    PsiElement parent = place.getParent();
    if (myArgumentTypes == null) {
      myArgumentTypes = new ArrayList<>();
      // Argument types are evaluated against the containing file of the first candidate checked,
      // and that list is then reused for all later candidates.
      final PsiFile elementContainingFile = element.getContainingFile();

      for (final JSExpression expression : ((JSCallExpression)parent).getArguments()) {
        myArgumentTypes.add(JSResolveUtil.getExpressionJSType(expression, elementContainingFile));
      }
    }

    // When myGenericArguments is non-null, the call's type arguments are written into that same
    // map, so they stay visible to later candidates during the current process call.
    final Map<String,JSType> genericArguments = addGenericArgumentsFromCall(element, parent, myGenericArguments);
    Ref<PsiElement> functionRef = Ref.create(element);
    // The Ref can be replaced by the matching call-signature member, and the replaced element is
    // what gets returned.
    String problem = checkParameterTypes(functionRef,myArgumentTypes, genericArguments, parent instanceof JSNewExpression);
    if (problem != null) {
      // On a mismatch, the element is kept as a candidate carrying the problem key, and null tells
      // the caller to reject it as a match.
      addPossibleCandidateResult(element, problem);
      return null;
    }
    return functionRef.get();
  }

  /**
   * Returns genericArguments unchanged, possibly null, unless resolveResult owns type parameters.
   * Otherwise it adds the element's own type parameters bound from the call's <...> list, then the
   * enclosing class's parameters bound from a new-expression's type arguments.
   */
  @Nullable
  public static Map<String, JSType> addGenericArgumentsFromCall(final PsiElement resolveResult,
                                                                final PsiElement callExpression,
                                                                @Nullable final Map<String, JSType> genericArguments) {
    Map<String,JSType> arguments = genericArguments;
    if (resolveResult instanceof TypeScriptTypeParameterListOwner) {
      if (arguments == null) {
        arguments = new THashMap<>();
      }

      TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
      if (typeParameterList != null) {
        final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
        TypeScriptType[] typeArguments = null;

        if (callExpression instanceof JSCallExpression) {
          // A call's explicit type arguments are found as a TYPE_ARGUMENT_LIST child node of the
          // call.
          final ASTNode node = callExpression.getNode().findChildByType(JSElementTypes.TYPE_ARGUMENT_LIST);
          if (node != null) {
            typeArguments = ((TypeScriptTypeArgumentList)node.getPsi()).getTypeArguments();
          }
        }

        addExplicitGenericArguments(arguments, typeParameters, typeArguments);
      }


      // The enclosing class covers members such as a constructor declared inside a generic class.
      final JSClass clazz = PsiTreeUtil.getParentOfType(resolveResult, JSClass.class);

      if (clazz instanceof TypeScriptTypeParameterListOwner) {
        typeParameterList = ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList();
        if (typeParameterList != null) {
          TypeScriptType[] typeArguments = null;
          // Only a TypeScriptNewExpression supplies class type arguments. For any other call, the
          // class's parameters are still entered with null unless they are already mapped.
          if (callExpression instanceof TypeScriptNewExpression) {
            final TypeScriptTypeArgumentList typeScriptTypeArgumentList = ((TypeScriptNewExpression)callExpression).getTypeArguments();
            if (typeScriptTypeArgumentList != null) {
              typeArguments = typeScriptTypeArgumentList.getTypeArguments();
            }
          }
          final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
          addExplicitGenericArguments(arguments, typeParameters, typeArguments);
        }
      }
    }
    return arguments;
  }

  /**
   * Binds type arguments by position. An explicit argument always overwrites the entry, while a
   * missing one adds null only for names not yet present. For example, {T -> number} with
   * parameters [T, U] and arguments [string] becomes {T -> string, U -> null}.
   */
  private static void addExplicitGenericArguments(Map<String, JSType> arguments, TypeScriptTypeParameter[] typeParameters, TypeScriptType[] typeArguments) {
    for (int i = 0; i < typeParameters.length; i++) {
      JSType argumentType = typeArguments != null && i < typeArguments.length
                       ? TypeScriptTypeParser.buildTypeFromTypeScript(typeArguments[i])
                       : null;

      if (!arguments.containsKey(typeParameters[i].getName()) || argumentType != null) {
        arguments.put(typeParameters[i].getName(), argumentType);
      }
    }
  }

  /**
   * Returns null when the element accepts argumentTypes or has no parameter list; otherwise it
   * returns a message key. For an object-type property, functionElement is updated to the member
   * that matched.
   */
  @Nullable
  public static String checkParameterTypes(@NotNull Ref<PsiElement> functionElement, @Nullable List<JSType> argumentTypes, @Nullable Map<String, JSType> templateTypes, boolean isNewExpression) {
    PsiElement element = functionElement.get();
    JSParameterList parameterList = null;
    if (element instanceof JSFunction) {
      parameterList = ((JSFunction)element).getParameterList();
    }
    else if (element instanceof TypeScriptPropertySignature) {
      final TypeScriptType type = ((TypeScriptPropertySignature)element).getType();
      if (type instanceof TypeScriptObjectType) {
        final TypeScriptTypeMember[] typeMembers = ((TypeScriptObjectType)type).getTypeMembers();
        boolean containsCallSignature = false;
        for (TypeScriptTypeMember member : typeMembers) {
          if (member instanceof TypeScriptCallSignature) {
            containsCallSignature = true;
          }
          // Members are tried in order, and the first one whose recursive check reports no problem
          // wins.
          final String problem = checkParameterTypes(Ref.create(member), argumentTypes, templateTypes, isNewExpression);
          if (problem == null) {
            functionElement.set(member);
            return null;
          }
        }
        // The key separates a type whose call signatures all failed from a type that has no call
        // signature at all.
        return containsCallSignature ? "javascript.argument.types.mismatch" : "javascript.term.does.not.evaluate.to.function";
      }
      else if (type instanceof TypeScriptFunctionType) {
        // A function type is checked recursively through a new Ref, so functionElement keeps the
        // property signature.
        return checkParameterTypes(Ref.create(type), argumentTypes, templateTypes, isNewExpression);
      }
      else if (type instanceof TypeScriptSingleType) {
        // A named type is built into a JSType, and JSTypeUtils decides whether it can be called
        // with these arguments.
        final JSType resolvedType = TypeScriptTypeParser.buildTypeFromTypeScript(type);
        return JSTypeUtils.canBeCalledWithArguments(resolvedType, argumentTypes, isNewExpression) ? null : "javascript.argument.types.mismatch";
      }
      return "javascript.argument.types.mismatch";
    }
    // An element that is neither a function nor a property signature is accepted without any
    // check.
    if (parameterList == null) return null;

    final List<JSType> parameterTypes = new ArrayList<>();
    for (JSParameter psiParameter : parameterList.getParameters()) {
      JSType parameterType = psiParameter.getType();

      final JSTypeSource source = parameterType.getSource();
      // Generic substitution is applied only to parameter types that have a source; for example,
      // parameter type T with {T -> string} becomes string.
      if (templateTypes != null && source != null) {
        parameterType = JSTypeUtils.applyGenericArguments(parameterType, templateTypes);
      }

      parameterTypes.add(parameterType);
    }
    // Assignability is checked with a fresh ProcessingContext for each candidate.
    return JSTypeUtils.areArgumentsAssignable(parameterTypes, argumentTypes, new ProcessingContext(), false, false)
           ? null
           : "javascript.argument.types.mismatch";
  }

  @Override
  public ResolveResult[] getResultsAsResolveResults() {
    ResolveResult[] results = super.getResultsAsResolveResults();
    // A single invalid result with the mismatch key is rebuilt from its element alone, dropping
    // the problem key, so that a lone candidate is not reported as a mismatch.
    if (results.length == 1 && !results[0].isValidResult() && results[0] instanceof JSResolveResult &&
        ((JSResolveResult)results[0]).getResolveProblemKey() == "javascript.argument.types.mismatch"
      ) {
      results[0] = new JSResolveResult(results[0].getElement());
    }
    return results;
  }
}
