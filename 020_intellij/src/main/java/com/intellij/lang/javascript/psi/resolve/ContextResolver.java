/*
 * Works out the type name that qualifies a JavaScript `this`, `super` or other expression. The
 * constructors do all the resolving and store the outcome in four fields; the getters only read
 * those fields. Sources of the name include the enclosing function or class, the assignment,
 * property, `new` or `apply` call that a function expression sits in, a `.prototype` chain, a
 * class-extension call, and JSDoc context tags. getOriginalQualifierAsString reads the fields in a
 * fixed priority order. getQualifierAsString normalizes that result, and getQualifierAsJSType
 * wraps it in a JSType. proceedFromProperty lets framework indexing handlers force a type before
 * falling back to the syntax around an object literal.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ContextResolver {
  /**
   * Expression whose text or name becomes the qualifier, for example the `Foo` in `Foo.prototype.m
   * = function(){}`; it can be a reference, a literal, a variable or null.
   */
  private JSElement qualifyingExpression;
  /**
   * Enclosing function, class or property; its qualified name is used only when there is no forced
   * type and no qualifying expression.
   */
  private JSNamedElement parentContainer;
  /**
   * Last fallback for the qualifier; resolveContext sets it only to "exports" or "Object", and
   * otherwise it stays null.
   */
  private String typeName;
  /**
   * Type name taken from JSDoc or from a framework handler; it outranks every other source, and
   * each lookup runs only while it is still null, so the first value found is kept.
   */
  private String forcedContextType;

  /**
   * `this` and `super` take their context from the code around them; any other reference is itself
   * the qualifier, after following a class-extension call, and non-reference expressions are used
   * as they are.
   */
  public ContextResolver(JSExpression expr) {
    if (expr instanceof JSThisExpression || expr instanceof JSSuperExpression) {
      resolveContext(expr);
    }
    else {
      qualifyingExpression = expr instanceof JSReferenceExpression ?
                             JSSymbolUtil.findReferenceExpressionUsedForClassExtending((JSReferenceExpression)expr):
                             expr;
    }
  }

  public ContextResolver(@NotNull PsiElement element) {
    resolveContext(element);
  }

  /**
   * Fills the fields in four phases: it walks out through function expressions, handles code that
   * sits outside any function or class, post-processes a reference qualifier, and finally runs the
   * JSDoc lookups.
   */
  private void resolveContext(PsiElement context) {
    parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(context, new Class[] {JSFunction.class, JSClass.class});

    if (parentContainer instanceof JSFunctionExpression) {
      // Set once the walk has gone through a `this.x = function` assignment; after that, the
      // qualifier of a later `ns.x = function` is no longer taken as the context.
      boolean changedFunctionScope = false;
      while(parentContainer instanceof JSFunctionExpression) {
        final PsiElement parentContainerParent = parentContainer.getParent();

        // JSDoc is checked on every function expression passed and on its parent.
        if (forcedContextType == null) forcedContextType = JSDocumentationUtils.findContextTypeName(parentContainer);
        if (forcedContextType == null) forcedContextType = JSDocumentationUtils.findContextTypeName(parentContainerParent);

        // `a.b = function(){}`: the left operand `a.b` becomes the qualifier by default.
        if (parentContainerParent instanceof JSAssignmentExpression) {
          final JSExpression jsExpression = ((JSAssignmentExpression)parentContainerParent).getLOperand();
          JSElement functionExpressionName = jsExpression instanceof JSDefinitionExpression ?
                                             ((JSDefinitionExpression)jsExpression).getExpression():
                                             null;
          qualifyingExpression = functionExpressionName;
          if (functionExpressionName instanceof JSReferenceExpression) {
            final JSExpression functionExpressionNameQualifier = ((JSReferenceExpression)functionExpressionName).getQualifier();

            // `this.m = function(){}` belongs to whatever `this` is in the enclosing function, so
            // the walk restarts from that function.
            if (functionExpressionNameQualifier instanceof JSThisExpression) {
              parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(functionExpressionName, JSFunction.class);
              qualifyingExpression = null;
              changedFunctionScope = true;
              continue;
            }

            if (functionExpressionNameQualifier instanceof JSReferenceExpression) {
              String functionExpressionNameQualifierText = ((JSReferenceExpression)functionExpressionNameQualifier).getReferencedName();

              // `Foo.prototype.m = function(){}` yields `Foo` and ends the walk.
              if ("prototype".equals(functionExpressionNameQualifierText)) {
                qualifyingExpression = ((JSReferenceExpression)functionExpressionNameQualifier).getQualifier();
                break;
              } else {
                String referencedName;

                // Example: `app.util.format = function` gives `app.util`, but `app.Widget =
                // function` keeps the whole `app.Widget` (set above) because a capitalized name is
                // treated as the type itself.
                if (!changedFunctionScope &&
                  ((referencedName = ((JSReferenceExpression)functionExpressionName).getReferencedName()) == null ||
                   referencedName.length() == 0 ||
                   !Character.isUpperCase(referencedName.charAt(0))
                )) {
                  qualifyingExpression = functionExpressionNameQualifier;
                }
              }
            }
          }
          break;
        }
        else if (parentContainerParent instanceof JSProperty) {
          // A function that is a property value: the property becomes the container, and the
          // context comes from the object literal holding it.
          parentContainer = (JSProperty)parentContainerParent;
          proceedFromProperty(parentContainerParent.getParent());
          break;
        }
        else if (parentContainerParent instanceof JSNewExpression) {
          // `new function(){...}`: the qualifier is the variable or assignment target that
          // receives the object; the search stops at an argument list, which leaves the qualifier
          // unset.
          final JSElement element = (JSElement)PsiTreeUtil.getParentOfType(parentContainerParent, JSVariable.class, JSAssignmentExpression.class,
                                                                           JSArgumentList.class);
          if (element instanceof JSVariable) {
            qualifyingExpression = element;
          } else if (element instanceof JSAssignmentExpression) {
            final JSExpression loperand = ((JSAssignmentExpression)element).getLOperand();
            if (loperand instanceof JSDefinitionExpression) qualifyingExpression = ((JSDefinitionExpression)loperand).getExpression();
          }
          break;
        }
        else if (parentContainerParent instanceof JSReferenceExpression) { // for hash.map(function() { ... }) or fun.call(this, ...)
          // The callback takes the context of its outer function, so the walk continues from
          // there.
          parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(parentContainerParent, JSFunction.class);
          continue;
        }
        else if (parentContainerParent instanceof JSParenthesizedExpression) {
          PsiElement parentContainerGrandParent = parentContainerParent.getParent();
          if (parentContainerGrandParent instanceof JSReferenceExpression) {
            final PsiElement parentContainerGrandSecondParent = parentContainerGrandParent.getParent();
            // `(function(){...}).apply(x)` with exactly one reference argument makes `x` the
            // qualifier.
            if (parentContainerGrandSecondParent instanceof JSCallExpression &&
                "apply".equals(((JSReferenceExpression)parentContainerGrandParent).getReferencedName())) {
              final JSArgumentList argumentList = ((JSCallExpression)parentContainerGrandSecondParent).getArgumentList();
              if (argumentList != null) {
                final JSExpression[] args = argumentList.getArguments();
                if (args.length == 1 && args[0] instanceof JSReferenceExpression) {
                  qualifyingExpression = args[0];
                }
              }
            }
          }

          break;
        }
        else if (parentContainerParent instanceof JSLocalVariable) {
          // A function held in a local variable: if a class-extension call uses that variable, the
          // reference that call names becomes the qualifier.
          JSReferenceExpression expression = sourceReference(JSSymbolUtil.checkAnonymousCallForClassExtension(
            ((JSLocalVariable)parentContainerParent).getName(),
            (JSLocalVariable)parentContainerParent
          ));

          if (expression != null) qualifyingExpression =  expression;
          break;
        }
        else if (parentContainer.getName() != null) {
          break;
        }
        parentContainer = (JSNamedElement) PsiTreeUtil.getParentOfType(parentContainerParent, JSFunction.class);
      }
    }
    else if (parentContainer == null) {
      // Code outside every function and class takes its context from the nearest object literal,
      // or, for a var statement, from its first variable.
      final JSObjectLiteralExpression expression = (JSObjectLiteralExpression)PsiTreeUtil.getParentOfType(context, JSObjectLiteralExpression.class);

      if (expression != null) {
        proceedFromProperty(expression);
      } else if (context instanceof JSVarStatement) {
        JSVariable[] vars = ((JSVarStatement)context).getVariables();
        if (vars.length != 0) {
          proceedFromProperty(vars[0]);
        }
      }
    }

    if (qualifyingExpression instanceof JSReferenceExpression) {
      JSReferenceExpression qualifyingReferenceExpression = (JSReferenceExpression)qualifyingExpression;
      String functionExpressionNameQualifierText = qualifyingReferenceExpression.getReferencedName();
      
      // The qualifier is cut back past a trailing `.prototype`; otherwise class extension is
      // followed, and an explicitly exported reference collapses to the plain name "exports".
      if ("prototype".equals(functionExpressionNameQualifierText)) {
         qualifyingExpression = qualifyingReferenceExpression.getQualifier();
      } else {
        qualifyingExpression = JSSymbolUtil.findReferenceExpressionUsedForClassExtending(qualifyingReferenceExpression);

        if (qualifyingExpression instanceof JSReferenceExpression &&
            JSSymbolUtil.isExplicitlyExported(
              ((JSReferenceExpression)qualifyingExpression).getQualifier(),
              ((JSReferenceExpression)qualifyingExpression).getReferencedName()
            )
          ) {
          qualifyingExpression = null;
          parentContainer = null;
          typeName = "exports";
        }
      }
    }
                                                                                                              
    // A container inside a class, or code in a file that maps to a class, makes that class the
    // container.
    PsiElement parentContainerParent = parentContainer != null ? parentContainer.getParent() : context.getContainingFile();

    if (parentContainerParent instanceof JSFile) {
      parentContainerParent = JSResolveUtil.getClassReferenceForXmlFromContext(parentContainerParent);
    }

    if (parentContainerParent instanceof JSClass) {
      parentContainer = (JSNamedElement) parentContainerParent;
    }

    // In ECMA_SCRIPT_L4 files a function expression's context is always plain "Object".
    if (parentContainer instanceof JSFunctionExpression &&
        parentContainer.getContainingFile().getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4
       ) {
      parentContainer = null;
      qualifyingExpression = null;
      typeName = "Object";
    }

    // Order matters: the element itself is checked first, then the container, then the qualifier.
    if (forcedContextType == null) forcedContextType = JSDocumentationUtils.findContextTypeName(context);
    if (forcedContextType == null) forcedContextType = JSDocumentationUtils.findContextTypeName(parentContainer);
    if (forcedContextType == null) forcedContextType = JSDocumentationUtils.findContextTypeName(qualifyingExpression);
  }

  /**
   * The first handler that returns a type wins and skips the syntax search. The search is
   * non-strict, so a JSVariable passed in, as from a var statement, matches itself.
   */
  private void proceedFromProperty(final PsiElement parentContainerParent) {
    for(FrameworkIndexingHandler handler:FrameworkIndexingHandler.getIndexingHandlers()) {
      final String resolvedContextType = handler.resolveContextFromProperty(parentContainerParent);
      if (resolvedContextType != null) {
        forcedContextType = resolvedContextType;
        return;
      }
    }

    final JSElement element = (JSElement)PsiTreeUtil.getNonStrictParentOfType(parentContainerParent,
                                                                              JSVariable.class, JSAssignmentExpression.class,
                                                                              JSArgumentList.class);
    if (element instanceof JSVariable) {
      qualifyingExpression = element;
    } else if (element instanceof JSAssignmentExpression) {
      final JSExpression loperand = ((JSAssignmentExpression)element).getLOperand();

      if (loperand instanceof JSDefinitionExpression) {
        qualifyingExpression = ((JSDefinitionExpression)loperand).getExpression();
      }
    } else if (element instanceof JSArgumentList) {
      qualifyingExpression = JSSymbolUtil.findQualifyingExpressionFromArgumentList((JSArgumentList)element);
    }
  }

  @NotNull
  public JSType getQualifierAsJSType(PsiElement scope) {
    // A null qualifier gives the any type. The type counts as explicitly declared when it was
    // forced, or when the container carries one of the constructor, class, memberOf, name or this
    // JSDoc tags.
    String typeString = getQualifierAsString();
    if (typeString == null) return com.intellij.lang.javascript.psi.types.JSAnyType.getByTypeSource(JSTypeSource.EMPTY);
    final JSDocumentationProcessor.MetaDocType[] classMarkers =
      {JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
        JSDocumentationProcessor.MetaDocType.CLASS,
        JSDocumentationProcessor.MetaDocType.MEMBER_OF,
        JSDocumentationProcessor.MetaDocType.NAME,
        JSDocumentationProcessor.MetaDocType.THIS};
    // contextual type found
    final boolean explicitlyDeclared = forcedContextType != null || JSDocumentationUtils.hasJSDocTag(parentContainer, classMarkers);
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(scope, explicitlyDeclared);
    final JSType type = JSTypeUtils.createType(typeString, source);
    return type;
  }

  @Nullable
  public String getQualifierAsString() {
    String qualifierAsString = getOriginalQualifierAsString();
    return normalizeQualifier(qualifierAsString);
  }

  /**
   * Only the exact strings "Window" and "Document" change, becoming "window" and "document"; all
   * other values, including null, pass through unchanged.
   */
  private static String normalizeQualifier(String qualifierAsString) {
    if ("Window".equals(qualifierAsString) || "Document".equals(qualifierAsString)) {
      qualifierAsString = StringUtil.decapitalize(qualifierAsString);
    }
    return qualifierAsString;
  }

  /**
   * Priority order: forced type, then literal, reference or named qualifier, then the container's
   * qualified name, then typeName.
   */
  private String getOriginalQualifierAsString() {
    if (forcedContextType != null) return forcedContextType;

    if (qualifyingExpression instanceof JSLiteralExpression) {
      // A string literal gives its text without quotes, so `'my.ns'` gives `my.ns`.
      return StringUtil.stripQuotesAroundValue(qualifyingExpression.getText());
    }
    if (qualifyingExpression instanceof JSReferenceExpression) {
      // A local-variable alias is replaced by the namespace it evaluates to when that can be
      // found; otherwise the reference text is returned as written.
      com.intellij.lang.javascript.index.JSNamespaceEvaluationResult replaced = JSSymbolUtil.replaceLocalVars((JSReferenceExpression)qualifyingExpression);
      if (replaced != null && replaced.getQualifiedName() != null) {
        return replaced.getQualifiedName().getQualifiedName();
      }
      return qualifyingExpression.getText();
    }
    if (qualifyingExpression instanceof JSNamedElement) {
      return ((JSNamedElement)qualifyingExpression).getName();
    }
    if (parentContainer instanceof JSQualifiedNamedElement) {
      final JSFunction outer = (JSFunction)PsiTreeUtil.getParentOfType(parentContainer, JSFunction.class);
      String name = ((JSQualifiedNamedElement)parentContainer).getQualifiedName();

      if (outer != null) {
        // A container nested in another function is prefixed with the qualifier resolved for the
        // container itself; this recursion builds a new resolver at each level.
        String parentQualifier = new ContextResolver(parentContainer).getOriginalQualifierAsString();
        if (parentQualifier != null) {
          name = parentQualifier + "." + name;
        }
      }
      return name;
    }
    return typeName;
  }

  /**
   * Example: `Foo.prototype` gives "Foo", and the literal `"Window"` gives "window"; a named
   * element returns its name without normalization.
   */
  public static String getQualifierOfExprAsString(@NotNull JSElement expr) {
    if (expr instanceof JSNamedElement) {
      return ((JSNamedElement)expr).getName();
    }
    if (expr instanceof JSReferenceExpression && "prototype".equals(((JSReferenceExpression)expr).getReferencedName())) {
      final JSExpression qualifier = ((JSReferenceExpression)expr).getQualifier();
      if (qualifier != null) {
        expr = qualifier;
      }
    }
    return normalizeQualifier(StringUtil.stripQuotesAroundValue(expr.getText()));
  }

  /** The reference a namespace was read from, or null. */
  private static @Nullable JSReferenceExpression sourceReference(@Nullable com.intellij.lang.javascript.index.JSNamespaceEvaluationResult namespace) {
    return namespace != null && namespace.getSource() instanceof JSReferenceExpression ? (JSReferenceExpression)namespace.getSource() : null;
  }

  /**
   * A PSI function answers directly; an index proxy needs both a function type and the Constructor
   * property; anything else, including null, gives false.
   */
  public static boolean isDefinitivelyConstructor(@Nullable final PsiElement resolve) {
    if (resolve instanceof JSFunction) return ((JSFunction)resolve).isConstructor();

    if (resolve instanceof JSNamedElementProxy) {
      JSNamedElementIndexItem indexItem = ((JSNamedElementProxy)resolve).getIndexItem();

      return BaseJSSymbolProcessor.isFunctionSymbol(((JSNamedElementProxy)resolve).getType()) &&
             indexItem.hasProperty(JSNamedElementIndexItem.Property.Constructor);
    }

    return false;
  }
}
