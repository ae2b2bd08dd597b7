/*
 * Helpers that decide whether one JS or TypeScript type can be assigned to another.
 * isDirectlyAssignableTypeCommon picks a case by the kind of the right operand. It unwraps
 * typedefs, decorations, typeof and generic class types, then calls the left operand's
 * isDirectlyAssignableType again on the result. A shared ProcessingContext caches typedef
 * expansions and records type-name pairs already compared, so cyclic types stop instead of
 * recursing forever. When no case decides, it falls back to equivalence, and
 * isParentInTypeHierarchy walks a type's ancestors by qualified name.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {

  /**
   * The map under this key goes from a left type name to the set of right type names already
   * compared with it in one context.
   */
  private static Key<Map<String, Set<String>>> ourAlreadyComparedTypesKey = Key.create("already.compared.types");

  /**
   * Returns false the first time a pair is seen and records it, and true on every repeat. For
   * example ("A","B") gives false, then true; ("A","C") then gives false. Pairs are ordered, so
   * ("B","A") is tracked apart from ("A","B").
   */
  public static boolean checkClassesAlreadyCompared(String thisQName, String elementQName, ProcessingContext processingContext) {
    Map<String, Set<String>> alreadyComparedTypes = processingContext.get(ourAlreadyComparedTypesKey);
    
    if (alreadyComparedTypes == null) {
      // Created lazily and stored in the context, so later calls sharing this context see the same
      // pairs.
      processingContext.put(ourAlreadyComparedTypesKey, alreadyComparedTypes = new THashMap<String, Set<String>>());
    }
    Set<String> typesComparedToThis = alreadyComparedTypes.get(thisQName);
    if (typesComparedToThis == null) {
      Set<String> typeNames = new THashSet<String>();
      typeNames.add(elementQName);
      alreadyComparedTypes.put(thisQName, typeNames);
      return false;
    }
    return !typesComparedToThis.add(elementQName);
  }

  /**
   * Strict values are definite answers; the possible values mark a result that is not certain.
   */
  enum AssignableResult {
    STRICTLY_ASSIGNABLE(true, true), STRICTLY_NOT_ASSIGNABLE(true, false),
    POSSIBLY_ASSIGNABLE(false, true), POSSIBLY_NOT_ASSIGNABLE(false, false);

    private boolean myStrict;
    private boolean myAssignable;

    AssignableResult(boolean strict, boolean assignable) {
      myStrict = strict;
      myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }
  }

  /**
   * The right-operand cases are tried in order. A case that does not return falls through to the
   * equivalence check at the end.
   */
  public static AssignableResult isDirectlyAssignableTypeCommon(final JSType thisOperand,
                                                                JSType rOperand,
                                                                ProcessingContext processingContext) {
    // any type as r operand is assignable and 'notypes' type
    if (rOperand == JSType.ANY || rOperand == JSType.NO_TYPE) return AssignableResult.STRICTLY_ASSIGNABLE;

    if (rOperand instanceof JSNullType) {
        // null value is assignable either to all supported types and only dynamic type
        return AssignableResult.STRICTLY_ASSIGNABLE;
    }

    // undefined counts as assignable only when its source is ECMA or TypeScript; otherwise it
    // falls through.
    if (rOperand instanceof JSUndefinedType && (((JSSpecialNamedTypeImpl)rOperand).isEcma() || ((JSSpecialNamedTypeImpl)rOperand).isTypeScript())) {
      // undefined value is assignable either to all supported types and only dynamic type
      return AssignableResult.STRICTLY_ASSIGNABLE;
    }

    if (rOperand instanceof JSCompositeTypeImpl) {
      // A composite is assignable if any one member is. For example, a right operand made of A and
      // B passes when the left accepts B alone.
      for(JSType jsType:((JSCompositeTypeImpl)rOperand).getTypes()) {
        if (thisOperand.isDirectlyAssignableType(jsType, processingContext)) return AssignableResult.STRICTLY_ASSIGNABLE;
      }
      return AssignableResult.STRICTLY_NOT_ASSIGNABLE;
    } else if (rOperand instanceof JSGenericParameterImpl) {
      // The roles are swapped here, so the generic parameter decides whether it fits the left
      // operand.
      return rOperand.isDirectlyAssignableType(thisOperand, processingContext) ? AssignableResult.STRICTLY_ASSIGNABLE : AssignableResult.STRICTLY_NOT_ASSIGNABLE;
    } else if (rOperand instanceof JSTypeImpl && ((JSTypeImpl)rOperand).isExplicitlyDeclared()) {
      String elementQName = rOperand.getResolvedTypeText();
      PsiFile elementScope = ((JSTypeImpl)rOperand).getScope();
      // If the right type has no scope, the left operand's scope is used for the typedef lookup.
      elementScope = elementScope == null && thisOperand instanceof JSTypeBaseImpl ? ((JSTypeBaseImpl)thisOperand).getScope():elementScope;

      // A local context is created so the typedef cache and the compared-pairs map have somewhere
      // to live, but nothing in it reaches the caller.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
      }
      Map<String,JSType> evaluatedTypedefs = processingContext.get(JSTypeImpl.ourTypedefsExpandedKey);
      if (evaluatedTypedefs == null) {
        evaluatedTypedefs = new THashMap<String, JSType>();
        processingContext.put(JSTypeImpl.ourTypedefsExpandedKey, evaluatedTypedefs);
      }
      // containsKey is used instead of a null check, so a name with no typedef is cached as null
      // and not expanded again.
      JSType typedefValue = evaluatedTypedefs.containsKey(elementQName)
                            ? evaluatedTypedefs.get(elementQName)
                            : JSTypeEvaluateManager.expandTypedefs(elementScope, elementQName);
      evaluatedTypedefs.put(elementQName, typedefValue);

      if (typedefValue != null) {
        // A pair already being compared is treated as assignable, which cuts recursion through
        // cyclic typedefs.
        if (checkClassesAlreadyCompared(thisOperand.getResolvedTypeText(), typedefValue.getResolvedTypeText(), processingContext)) return AssignableResult.STRICTLY_ASSIGNABLE;

        return thisOperand.isDirectlyAssignableType(typedefValue, processingContext) ? AssignableResult.STRICTLY_ASSIGNABLE : AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      } else if (thisOperand instanceof JSSpecialNamedTypeImpl) {
        // With no typedef, a special named left type accepts the right type if it is an ancestor
        // of it. Otherwise the equivalence check decides.
        if (isParentInTypeHierarchy(thisOperand.getResolvedTypeText(), elementQName, elementScope)) return AssignableResult.STRICTLY_ASSIGNABLE;
      }
    } else if (rOperand instanceof JSDecoratedTypeImpl) {
      // Decorations are stripped only when some exist; an undecorated wrapper falls through to the
      // equivalence check.
      if (!((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
        return thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), processingContext) ? AssignableResult.STRICTLY_ASSIGNABLE :AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      }
    } else if (rOperand instanceof JSTypeofTypeImpl) {
      return thisOperand.isDirectlyAssignableType(((JSTypeofTypeImpl)rOperand).evaluateType(), processingContext) ? AssignableResult.STRICTLY_ASSIGNABLE : AssignableResult.STRICTLY_NOT_ASSIGNABLE;
    } else if (rOperand instanceof JSGenericTypeImpl) {
      final JSClass jsClass = ((JSGenericTypeImpl)rOperand).getType().resolveClass();
      if (jsClass != null) {
        if (processingContext == null) {
          processingContext = new ProcessingContext();
        }
        // The same cycle guard as for typedefs, keyed by the resolved class's qualified name.
        if (checkClassesAlreadyCompared(thisOperand.getResolvedTypeText(), jsClass.getQualifiedName(), processingContext)) return AssignableResult.STRICTLY_ASSIGNABLE;

        JSType resolvedType = buildWithAppliedGenericArguments(jsClass, (JSGenericTypeImpl)rOperand);
        // The same object comes back when the class has no type parameter list. Recursing on it
        // would repeat this call, so the equivalence check decides instead.
        if (resolvedType != rOperand) return thisOperand.isDirectlyAssignableType(resolvedType, processingContext) ? AssignableResult.STRICTLY_ASSIGNABLE : AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      }
    }

    // Here no case gave a definite answer, so a failed equivalence is reported only as possibly
    // not assignable.
    return thisOperand.isEquivalentTo(rOperand, processingContext) ?
           AssignableResult.STRICTLY_ASSIGNABLE :
           AssignableResult.POSSIBLY_NOT_ASSIGNABLE;
  }

  @NotNull
  public static JSType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl type) {
    // Builds the class's own type and substitutes the given arguments by type-parameter name.
    // Without a parameter list, the generic type itself is returned.
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)jsClass).getTypeParameterList();
      if (typeParameterList != null) {
        final Map<String, JSType> genericArgumentsMap = new THashMap<String, JSType>();
        final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();
        final List<JSType> arguments = type.getArguments();
        // Parameters with no argument, or a null one, are left out of the map. For example, a
        // class with parameters K and V given one argument maps only K.
        for(int i = 0; i < typeParameters.length; ++i) {
          JSType arg = i < arguments.size() ? arguments.get(i):null;
          if (arg != null) {
            genericArgumentsMap.put(typeParameters[i].getName(), arg);
          }
        }
        final JSType type1 = JSTypeUtils.applyGenericArguments(TypeScriptTypeParser.buildTypeFromClass(jsClass), genericArgumentsMap);
        return type1;
      }
    }
    return type;
  }

  public static boolean isEquivalentCommon(JSType thisOperand, JSType rOperand, @Nullable ProcessingContext processingContext) {
    // Only a generic parameter or a typeof type on the right is handled, each judging itself
    // against the left; a null on either side, or any other kind, is not equivalent.
    if (rOperand == null || thisOperand == null) return false;
    // generics can contain generic parameters as they can be used in method scope along with parent's scope
    if (rOperand instanceof JSGenericParameterImpl) {
      return rOperand.isEquivalentTo(thisOperand, processingContext);
    } else if (rOperand instanceof JSTypeofTypeImpl) {
      return rOperand.isEquivalentTo(thisOperand,processingContext);
    }
    return false;
  }

  /**
   * With no context it falls back to exact name equality. Otherwise it walks the ancestors of
   * expectedChild, and the processor returns false on reaching expectedParent; a false result from
   * the walk is reported here as true.
   */
  public static boolean isParentInTypeHierarchy(String expectedParent, String expectedChild, @Nullable PsiElement context) {
    if (context == null) {
      return expectedParent.equals(expectedChild);
    }
    boolean result = JSTypeEvaluateManager.iterateTypeHierarchy(
      context,
      expectedChild,
      new JSTypeEvaluateManager.NamespaceProcessor() {
        final Set<String> visited = new THashSet<String>();
        public boolean process(String qName, VirtualFile file) {
          // Each name is compared only the first time it is met; repeated names return true so the
          // walk goes on.
          if (visited.add(qName)) {
            return !expectedParent.equals(qName);
          }
          return true;
        }
      }
    );
    return !result;
  }
}
