/*
 * Picks, for the PSI element where completion runs, a filter that decides which candidate
 * declarations are accepted, whether a result counts as partial, and whether its priority is
 * lowered. forPlace looks at the shape of the place (a reference inside a reference-list member,
 * an unqualified or qualified reference, or a doc tag value) and at whether the dialect is
 * ActionScript. It then returns a shared constant or a new anonymous filter. The base class
 * accepts everything, marks nothing partial and lowers nothing, so each filter overrides only the
 * checks it changes. Per-place filters capture the context kind and a let/const variable name,
 * computed once when forPlace runs.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackage;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSCompletionPlaceFilter {
  public static final JSCompletionPlaceFilter ANY = new JSCompletionPlaceFilter() {
  };

  /**
   * An unmodified JSTypeContextFilter instance, shared by the non-ActionScript new-expression
   * filter and by doc tag values.
   */
  private static final JSCompletionPlaceFilter JS_TYPE_CONTEXT = new JSTypeContextFilter() {};

  private static final JSCompletionPlaceFilter AS_TYPE_CONTEXT = new JSCompletionPlaceFilter() {
    @Override
    public boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // AS_STRICT_TYPE_CONTEXT is declared further down, but it is read only inside this method
      // body, so it is already initialised by the time any call arrives.
      if (AS_STRICT_TYPE_CONTEXT.isAcceptable(element)) {
        return true;
      }
      // Beyond the strict set, it also accepts functions and variables whose context is not a
      // class.
      return !(element.getContext() instanceof JSClass) && (element instanceof JSFunction || element instanceof JSVariable);
    }
  };

  private static final JSCompletionPlaceFilter AS_STRICT_TYPE_CONTEXT = new JSCompletionPlaceFilter() {
    @Override
    public boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // An element named "Arguments" is rejected even if it is a class.
      return (element instanceof JSClass || element instanceof JSPackage) && !"Arguments".equals(element.getName());
    }

    @Override
    public boolean isPartialResult(@NotNull JSPsiElementBase element) {
      return false;
    }
  };

  private static final JSCompletionPlaceFilter CLASS_FILTER = new JSCompletionPlaceFilter() {
    @Override
    boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // Interfaces and classes carrying the FINAL modifier are rejected. Every non-class element
      // passes, as does a class with no attribute list.
      if (element instanceof JSClass) {
        JSClass clazz = (JSClass)element;
        if (clazz.isInterface()) return false;
        JSAttributeList attributeList = clazz.getAttributeList();
        if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.FINAL)) return false;
      }
      return true;
    }
  };
  private static final JSCompletionPlaceFilter INTERFACE_FILTER = new JSCompletionPlaceFilter() {
    @Override
    boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // Non-class elements pass; a class passes only when it is an interface.
      return !(element instanceof JSClass) || (((JSClass)element)).isInterface();
    }
  };

  private static final JSCompletionPlaceFilter TS_INDEXER_TYPE_FILTER = new JSCompletionPlaceFilter() {
    @Override
    boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // Rejects every candidate at a TypeScript indexer type position.
      return false;
    }
  };

  private static final JSCompletionPlaceFilter AS_NEW_EXPRESSION_FILTER = new JSCompletionPlaceFilter() {
    @Override
    boolean isAcceptable(@NotNull JSPsiElementBase element) {
      // Rejects interfaces and class member functions that are not constructors. A getter escapes
      // this only if its return type text is "Class". For example, a class method foo() is
      // dropped, while a getter typed Class is kept.
      if ((element instanceof JSClass && ((JSClass)element).isInterface()) ||
          (element instanceof JSFunction && element.getParent() instanceof JSClass && !((JSFunction)element).isConstructor() &&
           !(((JSFunction)element).isGetProperty() && typeCanBePresentInNew(((JSFunction)element).getReturnType())))) {
        return false;
      }
      // A variable survives only when its declared type is exactly Class, so an untyped or
      // any-typed variable is dropped.
      if (element instanceof JSVariable && !typeCanBePresentInNew(((JSVariable)element).getType())) return false;
      return true;
    }

    private boolean typeCanBePresentInNew(@Nullable final JSType type) {
      // A null type or JSAnyType can never qualify.
      if (type == null || type instanceof JSAnyType) {
        return false;
      }
      return type.getTypeText().equals("Class");
    }
  };

  private static final JSCompletionPlaceFilter JS_NEW_EXPRESSION_FILTER = new JSCompletionPlaceFilter() {
    @Override
    boolean isAcceptable(@NotNull JSPsiElementBase element) {
      return JS_TYPE_CONTEXT.isAcceptable(element);
    }

    @Override
    boolean isPartialResult(@NotNull JSPsiElementBase element) {
      return JS_TYPE_CONTEXT.isPartialResult(element);
    }

    @Override
    boolean isLoweredPriority(@NotNull JSPsiElementBase element) {
      // Classes keep normal priority. Any other element is lowered when no possible function item
      // can be derived from it.
      if (element instanceof JSClass) return false;
      JSFunctionItem item = JSPsiImplUtils.getPossibleFunctionItem(element);
      return item == null;
    }
  };

  boolean isAcceptable(@NotNull JSPsiElementBase element) {
    return true;
  }

  boolean isPartialResult(@NotNull JSPsiElementBase element) {
    return false;
  }

  boolean isLoweredPriority(@NotNull JSPsiElementBase element) {
    return false;
  }

  /**
   * Interfaces and type aliases exist only as types, so they are removed in pure expression
   * contexts.
   */
  private static boolean isTypeOnlyUsage(@NotNull JSPsiElementBase element) {
    return element instanceof TypeScriptInterface || element instanceof TypeScriptTypeAlias;
  }

  private static boolean isStrictlyNonTypeUsage(@NotNull JSPsiElementBase element) {
    if (element instanceof JSVariable) {
      // Enum fields are variables, but they can still appear in types, so they are not counted as
      // strictly non-type.
      return !(element instanceof TypeScriptEnumField);
    }
    if (element instanceof JSFunction) {
      return true;
    }
    if (element instanceof JSField) {
      return true;
    }
    return false;
  }

  /**
   * TypeDeclarationOrExpression is the ambiguous case, and there neither the type-only rule nor
   * the non-type rule rejects anything.
   */
  private enum ContextKind {
    TypeDeclaration, Expression, TypeDeclarationOrExpression
  }

  public static JSCompletionPlaceFilter forPlace(@NotNull final PsiElement place) {
    final boolean isActionScript = DialectDetector.isActionScript(place);
    // The reference sits in a reference-list member. If the list's element type is one of
    // EXTENDS_LISTS, the owning class decides the filter: an interface gets INTERFACE_FILTER and a
    // class gets CLASS_FILTER, and any other owner gets ANY. Other reference lists always get
    // INTERFACE_FILTER.
    if (place instanceof JSReferenceExpression && place.getParent() instanceof JSReferenceListMember) {
      PsiElement parent = place.getParent().getParent();

      if (JSElementTypes.EXTENDS_LISTS.contains(parent.getNode().getElementType())) {
        parent = parent.getParent();
        if (parent instanceof JSClass) {
          return ((JSClass)parent).isInterface() ? INTERFACE_FILTER : CLASS_FILTER;
        }
        return ANY;
      }
      return INTERFACE_FILTER;
    }
    else if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null) {
      // The constructor-name check comes before the indexer and type-context checks, so it takes
      // precedence over them.
      if (ResolveProcessor.completeConstructorName(place)) {
        return isActionScript ? AS_NEW_EXPRESSION_FILTER : JS_NEW_EXPRESSION_FILTER;
      }
      if (TypeScriptPsiUtil.isTsIndexerType(place)) {
        return TS_INDEXER_TYPE_FILTER;
      }

      // This is computed once and captured by the anonymous filter below, where it gates
      // isPartialResult.
      final boolean strictTypeContext = JSResolveUtil.isExprInTypeContext((JSReferenceExpression)place);
      if (isActionScript) {
        // In ActionScript the strict type context wins. Otherwise a looser type context applies
        // where a type may appear, and everywhere else there is no filtering.
        if (strictTypeContext) return AS_STRICT_TYPE_CONTEXT;
        if (JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(place)) {
          return AS_TYPE_CONTEXT;
        }
        return ANY;
      }
      else {
        // When the place is inside a let or const declaration, any candidate variable with the
        // same name as that declared variable is rejected.
        final JSVariable variable = getOwnLetOrConstVariableDeclaration(place);
        final String varName = variable == null ? null : variable.getName();
        // filter out usages in place too
        final ContextKind contextKind = getContextKind(place);

        return new JSTypeContextFilter() {
          @Override
          boolean isAcceptable(@NotNull JSPsiElementBase element) {
            if (contextKind == ContextKind.TypeDeclaration) {
              if (isStrictlyNonTypeUsage(element)) {
                return false;
              }
            }
            if (contextKind == ContextKind.Expression) {
              if (isTypeOnlyUsage(element)) {
                return false;
              }
            }

            // local variable at the same place where type is used
            if (!(element instanceof JSVariable)) return true;
            if (varName == null) return true;

            JSVariable var = (JSVariable)element;
            return !varName.equals(var.getName());
          }

          @Override
          public boolean isPartialResult(@NotNull JSPsiElementBase element) {
            // Results can be partial only in a strict type context, and then only when the
            // inherited JSTypeContextFilter check also says so.
            return strictTypeContext && super.isPartialResult(element);
          }
        };
      }
    }
    else if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() != null) {
      // Qualified references follow the same context-kind rules, but without excluding the
      // enclosing variable's name.
      final ContextKind contextKind = getContextKind(place);
      return new JSCompletionPlaceFilter() {
        @Override
        boolean isAcceptable(@NotNull JSPsiElementBase element) {
          if (contextKind == ContextKind.TypeDeclaration && isStrictlyNonTypeUsage(element)) {
            return false;
          }
          if (contextKind == ContextKind.Expression && isTypeOnlyUsage(element)) {
            return false;
          }
          return true;
        }
      };
    }
    else if (place instanceof JSDocTagValue) {
      // Doc tag values use the dialect's type-context filter.
      return isActionScript ? AS_TYPE_CONTEXT : JS_TYPE_CONTEXT;
    }
    return ANY;
  }

  private static ContextKind getContextKind(@NotNull PsiElement place) {
    // Checks run in order. A JSTypeDeclaration parent means a type; a preceding "<" token makes
    // the context ambiguous; anything else is an expression.
    if (place.getParent() instanceof JSTypeDeclaration) {
      return ContextKind.TypeDeclaration;
    }
    final PsiElement prevSibling = place.getPrevSibling();
    if (prevSibling != null && prevSibling.getNode().getElementType() == JSTokenTypes.LT) {
      // we may be at expression to type chameleon expression transition
      return ContextKind.TypeDeclarationOrExpression;
    }
    return ContextKind.Expression;
  }

  @Nullable
  private static JSVariable getOwnLetOrConstVariableDeclaration(@NotNull PsiElement place) {
    // Starts from the place itself when it is a variable, otherwise from the nearest enclosing
    // variable.
    final PsiElement parent = place instanceof JSVariable ? place : PsiTreeUtil.getParentOfType(place, JSVariable.class);
    if (parent == null) {
      return null;
    }

    final JSVarStatement varStatement = ((JSVariable)parent).getStatement();
    if (varStatement == null) {
      return null;
    }

    JSVarStatement.VarKeyword keyword = varStatement.getVarKeyword();
    // Only let and const qualify. A variable with any other keyword, or with no statement, yields
    // null.
    return (keyword == JSVarStatement.VarKeyword.LET || keyword == JSVarStatement.VarKeyword.CONST) ? (JSVariable)parent : null;
  }
}
