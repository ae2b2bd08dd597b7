/*
 * Works out which type or namespace a JavaScript element belongs to, and whether it sits in a
 * static, instance or unknown context. The public `resolveContext` builds a fresh resolver and
 * runs `_resolveContext`, which climbs from the element through enclosing function expressions and
 * their uses: assignments, object-literal properties, `new` expressions, `apply`/`bind` calls and
 * variables. That climb fills the mutable fields `qualifyingExpression`, `parentContainer`,
 * `forcedContextType` and `typeContext`. `getQualifierAsJSType` must run after it, turning those
 * fields into a type string and `JSType`, which `resolveContext` packs into a one-element
 * `JSTypeEvaluationResult`. `getQualifierOfExprAsString` and `findContextElement` are standalone
 * helpers that share none of this state.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiQualifiedReference;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSContextResolver {
  /**
   * Expression naming the owner, e.g. `Foo` in `Foo.prototype.bar = function(){}`;
   * `getQualifierAsString` later turns it into a type name.
   */
  private JSElement qualifyingExpression;
  /**
   * Nearest enclosing function or class. The climb may replace it with an outer function, a
   * property or the class that holds a member.
   */
  private JSNamedElement parentContainer;
  /**
   * Type name that outranks everything else in `getQualifierAsString`. It is set from doc
   * comments, framework handlers, namespace evaluation or the literal "exports".
   */
  private String forcedContextType;
  @Nullable
  private JSContext typeContext;
  /**
   * Cleared only when the function is assigned to `this.x` inside another method, then passed on
   * to the resulting namespace.
   */
  private boolean isDeclaration = true;

  /**
   * The fields are mutable per lookup, so only the static entry points create instances, one per
   * resolution.
   */
  private JSContextResolver() {
  }

  /**
   * A named type supplies its own context; otherwise the resolver's merged context is used. The
   * reported source is the type's source element if that is a reference, else
   * `qualifyingExpression` if that is a reference, else null.
   */
  @NotNull
  public static JSTypeEvaluationResult resolveContext(@NotNull final PsiElement element) {
    final JSContextResolver contextResolver = new JSContextResolver();
    contextResolver._resolveContext(element);

    final JSQualifiedName qualifiedName;
    final JSSymbolNamespace namespace;
    final JSType type = contextResolver.getQualifierAsJSType(element);

    final String qualifiedNameStr = type != null ? JSTypeUtils.getQualifiedNameMatchingType(type, false) : null;
    qualifiedName = qualifiedNameStr != null ? JSQualifiedNameImpl.fromQualifiedName(qualifiedNameStr) : null;

    final JSNamedType namedType = type != null ? JSTypeUtils.getNamedType(type):null;
    JSContext context = (namedType != null) ? namedType.getTypeContext().toJSContext():contextResolver.getJSContext();
    final PsiElement typeSource = type != null ? type.getSource().getSourceElement() : null;
    JSReferenceExpression source = typeSource instanceof JSReferenceExpression ? (JSReferenceExpression)typeSource :
                                   contextResolver.qualifyingExpression instanceof JSReferenceExpression ? (JSReferenceExpression)contextResolver.qualifyingExpression : null;
    final boolean isExplicitlyDeclared = type != null && type.getSource().isExplicitlyDeclared();

    JSTypeEvaluationResult result = new JSTypeEvaluationResult();
    namespace = new JSSymbolNamespaceImpl(qualifiedName, context, isExplicitlyDeclared, contextResolver.isDeclaration);
    // Exactly one element is added, even when `type` is null, in which case the qualified name is
    // null as well.
    result.addResultElement(type, namespace, source, null);

    return result;
  }

  /**
   * `astAccessAllowed` is not read; this returns only the type of the single result built by the
   * other overload.
   */
  @Nullable
  public static JSType resolveContext(@NotNull PsiElement element, boolean astAccessAllowed) {
    return resolveContext(element).getType();
  }

  private void _resolveContext(PsiElement context) {
    // Only functions and classes count as containers; object literals and blocks are passed over.
    parentContainer = PsiTreeUtil.getParentOfType(context, JSFunction.class, JSClass.class);

    // Only function expressions start the upward walk; declared functions, classes and top-level
    // code go straight to the shared post-processing below.
    if (parentContainer instanceof JSFunctionExpression) {
      boolean changedFunctionScope = false;

      // Each pass inspects how the current function expression is used by its parent. A `continue`
      // jumps to the loop condition, so the walk goes on only while the container is still a
      // function expression.
      do {
        PsiElement parentContainerParent = parentContainer.getParent();

        // `updateContextTypeFromComment` sets the forced type only once, so a doc type on an inner
        // function wins over one on an outer function.
        updateContextTypeFromComment(parentContainer);
        updateContextTypeFromComment(parentContainerParent);

        // Arrow functions do not bind their own `this`, so their context is that of the enclosing
        // function.
        if (JSPsiImplUtils.isArrowFunction((JSFunctionExpression)parentContainer) != null) {
          parentContainer = PsiTreeUtil.getParentOfType(parentContainer, JSFunction.class);
          continue;
        }

        if (parentContainerParent instanceof JSAssignmentExpression) {
          // Starts as UNKNOWN; `updateJSContext` merges any INSTANCE set below into it.
          updateJSContext(JSContext.UNKNOWN);

          JSExpression jsExpression = ((JSAssignmentExpression)parentContainerParent).getLOperand();
          final JSElement functionExpressionName = jsExpression instanceof JSDefinitionExpression ?
                                                   ((JSDefinitionExpression)jsExpression).getExpression() : null;

          qualifyingExpression = functionExpressionName;

          if (functionExpressionName instanceof JSReferenceExpression) {
            JSExpression functionExpressionNameQualifier = ((JSReferenceExpression)functionExpressionName).getQualifier();

            // For `this.foo = function(){}`, the owner is whatever owns the enclosing method, so
            // the walk moves outward with no qualifier yet.
            if (functionExpressionNameQualifier instanceof JSThisExpression) {
              // this is declaration inside method
              parentContainer = PsiTreeUtil.getParentOfType(functionExpressionName, JSFunction.class);
              qualifyingExpression = null;
              // Marks that the scope moved outward; this stops the lower-case check below from
              // trimming the qualifier later.
              changedFunctionScope = true;
              isDeclaration = false;

              continue;
            }
            else if (functionExpressionNameQualifier instanceof JSReferenceExpression) {
              String functionExpressionNameQualifierText = ((JSReferenceExpression)functionExpressionNameQualifier).getReferenceName();
              // `Foo.prototype.bar = function(){}` yields qualifier `Foo` with INSTANCE context.
              if ("prototype".equals(functionExpressionNameQualifierText)) {
                qualifyingExpression = ((JSReferenceExpression)functionExpressionNameQualifier).getQualifier();
                updateJSContext(JSContext.INSTANCE);
              } else {
                final String referencedName;
                // For `ns.helper = function(){}` the qualifier becomes `ns`. For a capitalised
                // name such as `ns.Widget`, or after leaving a `this.x` scope, the full reference
                // `ns.Widget` is kept, so the function itself names the context.
                if (!changedFunctionScope && ((referencedName = ((JSReferenceExpression)functionExpressionName).getReferencedName()) == null ||
                                              referencedName.length() == 0 || !Character.isUpperCase(referencedName.charAt(0)))) {
                  qualifyingExpression = functionExpressionNameQualifier;
                }
              }
            }
          }
          // Any assignment ends the walk, whether or not a qualifier was found.
          break;
        }

        if (parentContainerParent instanceof JSProperty) {
          // A function used as an object-literal property value: the property becomes the
          // container, and the literal's surroundings decide the owner.
          parentContainer = (JSProperty)parentContainerParent;
          proceedFromProperty(parentContainerParent.getParent());
          break;
        }

        if (parentContainerParent instanceof JSNewExpression) {
          // The object built by `new function(){...}` is described in STATIC context, qualified by
          // the variable or assignment target that receives it.
          updateJSContext(JSContext.STATIC);

          // An enclosing argument list stops the search, so a `new function` passed as an argument
          // leaves the qualifier unset.
          final JSElement element =
            (JSElement)PsiTreeUtil.getParentOfType(parentContainerParent, JSVariable.class, JSAssignmentExpression.class, JSArgumentList.class);

          if (element instanceof JSVariable) {
            qualifyingExpression = element;
          } else if (element instanceof JSAssignmentExpression) {
            final JSExpression operand = ((JSAssignmentExpression)element).getLOperand();
            if (operand instanceof JSDefinitionExpression) {
              qualifyingExpression = ((JSDefinitionExpression)operand).getExpression();
            }
          }

          break;
        }

        if (parentContainerParent instanceof JSReferenceExpression) {
          // `function(){}.apply(X)` or `.bind(this)`: if `processRefExpr` handled it the walk
          // stops, otherwise it continues from the next enclosing function.
          if (processRefExpr((JSReferenceExpression)parentContainerParent)) {
            break;
          }

          parentContainer = PsiTreeUtil.getParentOfType(parentContainerParent, JSFunction.class);
        } else if (parentContainerParent instanceof JSParenthesizedExpression) {
          // `(function(){}).apply(...)` case: the result of `processRefExpr` does not matter here,
          // because the walk ends either way.
          final PsiElement parentContainerGrandParent = JSPsiImplUtils.getNonParenthesizeParent(parentContainerParent);

          if (parentContainerGrandParent instanceof JSReferenceExpression) {
            processRefExpr((JSReferenceExpression)parentContainerGrandParent);
          }

          break;
        }
        else if (parentContainerParent instanceof JSVariable) {
          // `var X = function(){}` may match the anonymous-call class-extension pattern that
          // `JSSymbolUtil` recognises; if so, its namespace becomes the forced type.
          final JSNamespaceEvaluationResult ns = JSSymbolUtil.checkAnonymousCallForClassExtension(((JSVariable)parentContainerParent).getName(),
                                                                                                  (JSVariable)parentContainerParent);
          if (ns != null) forcedContextType = JSQualifiedNameImpl.toString(ns.getQualifiedName());

          break;
        }
        else if (parentContainer.getName() == null) {
          // Any other unnamed function expression takes its context from the next enclosing
          // function; a named one ends the walk.
          parentContainer = PsiTreeUtil.getParentOfType(parentContainerParent, JSFunction.class);
        }
        else break;

      } while (parentContainer instanceof JSFunctionExpression);
    }
    else if (parentContainer == null) {
      // No enclosing function or class: code inside a top-level object literal, or a var
      // statement, resolves through its declaration target.
      JSObjectLiteralExpression expression =
        (JSObjectLiteralExpression)PsiTreeUtil.getParentOfType(context, JSObjectLiteralExpression.class);
      if (expression != null) {
        proceedFromProperty(expression);
      }
      else if (context instanceof JSVarStatement) {
        // Only the first variable of a var statement is used.
        JSVariable[] vars = ((JSVarStatement)context).getVariables();
        if (vars.length != 0) {
          proceedFromProperty(vars[0]);
        }
      }
    }

    if (qualifyingExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression qualifyingReferenceExpression = (JSReferenceExpression)qualifyingExpression;
      final String functionExpressionNameQualifierText = qualifyingReferenceExpression.getReferencedName();

      // A qualifier ending in `.prototype`, e.g. from `Foo.prototype = {...}`, is reduced to `Foo`
      // with INSTANCE context.
      if ("prototype".equals(functionExpressionNameQualifierText)) {
        qualifyingExpression = qualifyingReferenceExpression.getQualifier();
        updateJSContext(JSContext.INSTANCE);
      } else {
        // Local namespace evaluation can map a reference to a qualified name; when it also
        // supplies a source element, that element becomes the qualifier and its context is merged
        // in.
        final JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(qualifyingReferenceExpression);

        if (ns != null && ns.getQualifiedName() != null) {
          forcedContextType = ns.getQualifiedName().getQualifiedName();
          if (ns.getSource() != null) {
            qualifyingExpression = ns.getSource();
            updateJSContext(ns.getJSContext());
          }
        }

        // A reference judged to be an explicit export reference always names the static "exports"
        // namespace, replacing any name found just above.
        if (qualifyingExpression instanceof JSReferenceExpression &&
            JSSymbolUtil.isExplicitExportReference((JSReferenceExpression)qualifyingExpression)) {
          // the qualifier is an explicit export reference
          forcedContextType = "exports";
          updateJSContext(JSContext.STATIC);
        }
      }
    }

    // The element that holds the container, or the file when no container was found.
    PsiElement parentContainerParent =
      parentContainer != null ? parentContainer.getParent():context.getContainingFile();

    if (parentContainerParent instanceof JSFile) {
      final PsiElement fileContext = parentContainerParent.getContext();

      // The file is passed to `JSResolveUtil.getClassReferenceForXmlFromContext` unless a
      // container exists and the file's context is a Bindows file.
      if (parentContainer == null || fileContext == null || !JavaScriptSupportLoader.isBindowsFile(fileContext)) {
        parentContainerParent = JSResolveUtil.getClassReferenceForXmlFromContext(parentContainerParent);
      }
    }

    // For a class member, the member's own static or instance context is kept, and the class
    // becomes the container whose qualified name supplies the type.
    if (parentContainerParent instanceof JSClass) {
      if (parentContainer instanceof JSElementBase) {
        typeContext = ((JSElementBase)parentContainer).getJSContext();
      }

      parentContainer = (JSNamedElement)parentContainerParent;
    }

    if (parentContainer instanceof JSFunction) {
      // A function reached here is checked once more for the class-extension pattern, which can
      // replace the forced type found above.
      final JSNamespaceEvaluationResult ns = JSSymbolUtil.checkAnonymousCallForClassExtension(parentContainer.getName(), parentContainer);
      if (ns != null) forcedContextType = JSQualifiedNameImpl.toString(ns.getQualifiedName());
    }

    // Checked in the order element, container, qualifier; only the first doc type found takes
    // effect because `forcedContextType` guards each call.
    updateContextTypeFromComment(context);
    updateContextTypeFromComment(parentContainer);
    updateContextTypeFromComment(qualifyingExpression);
  }

  @NotNull
  private JSContext getJSContext() {
    final JSContext context = typeContext != null ? typeContext:JSContext.INSTANCE;
    return context;
  }

  private void updateJSContext(@NotNull JSContext jsContext) {
    // The first call stores the context directly; later calls merge through
    // `JSTypeUtils.combineJSContexts` with the new value first.
    typeContext = (typeContext != null) ? JSTypeUtils.combineJSContexts(jsContext, typeContext):jsContext;
  }

  /**
   * A doc-comment context type is applied only if no forced type exists yet, and it always implies
   * INSTANCE context.
   */
  private void updateContextTypeFromComment(@Nullable final PsiElement container) {
    if (forcedContextType == null) {
      final JSType koType = JSDocumentationUtils.findContextType(container);

      if (koType != null) {
        forcedContextType = koType.getTypeText(JSType.TypeTextFormat.SIMPLE);
        updateJSContext(JSContext.INSTANCE);
      }
    }
  }

  /**
   * Returns true when the call pattern fully decides the context. `referencedName` is assigned
   * only when the parent is a call, so the `bind` branch also runs only for calls. An `apply` call
   * with other arguments returns false.
   */
  private boolean processRefExpr(final JSReferenceExpression parentContainerGrandParent) {
    final PsiElement parentContainerGrandSecondParent = parentContainerGrandParent.getParent();
    String referencedName = null;

    if (parentContainerGrandSecondParent instanceof JSCallExpression &&
        "apply".equals(referencedName = parentContainerGrandParent.getReferencedName())) {
      final JSArgumentList argumentList = ((JSCallExpression)parentContainerGrandSecondParent).getArgumentList();

      if (argumentList != null) {
        final JSExpression[] args = argumentList.getArguments();
        // `function(){}.apply(Foo)` with a single reference argument runs the body with `Foo` as
        // `this`, so `Foo` becomes the qualifier in STATIC context.
        if (args.length == 1 && args[0] instanceof JSReferenceExpression) {
          qualifyingExpression = (JSElement)args[0];
          updateJSContext(JSContext.STATIC);
          return true;
        }
      }
    } else if ("bind".equals(referencedName)) {
      final JSArgumentList argumentList = ((JSCallExpression)parentContainerGrandSecondParent).getArgumentList();

      if (argumentList != null) {
        final JSExpression[] args = argumentList.getArguments();
        // `.bind(this)` gives the function the outer `this`, so resolution restarts from that
        // argument. The recursive call overwrites the shared fields, and the caller's own
        // post-processing then runs on what it left.
        if (args.length == 1 && args[0] instanceof JSThisExpression) {
          _resolveContext(args[0]);
          return true;
        }
      }
    }
    return false;
  }

  private void proceedFromProperty(PsiElement parentContainerParent) {
    if (parentContainerParent instanceof JSObjectLiteralExpression) {
      // Framework handlers get the first say; the first non-null context name becomes the forced
      // type and skips the generic search below.
      FrameworkIndexingHandler[] handlers = FrameworkIndexingHandler.getIndexingHandlers().toArray(new FrameworkIndexingHandler[0]);

      for (FrameworkIndexingHandler handler : handlers) {
        final String context = handler.resolveContextFromProperty((JSObjectLiteralExpression)parentContainerParent, false);

        if (context != null) {
          forcedContextType = context;
          return;
        }
      }
    }

    // Non-strict: the element itself counts if it is a variable, so `vars[0]` from a var statement
    // is taken directly.
    JSElement element = (JSElement)PsiTreeUtil.getNonStrictParentOfType(
      parentContainerParent,
      JSVariable.class,
      JSAssignmentExpression.class,
      JSArgumentList.class
    );

    if (element instanceof JSVariable) {
      // `var X = {...}`: the literal describes X itself, hence STATIC context.
      qualifyingExpression = element;
      updateJSContext(JSContext.STATIC);
      //this is anonymous class declaration
    } else if (element instanceof JSAssignmentExpression) {
      JSExpression loperand = ((JSAssignmentExpression)element).getLOperand();

      if (loperand instanceof JSDefinitionExpression) {
        qualifyingExpression = ((JSDefinitionExpression)loperand).getExpression();
        updateJSContext(JSContext.STATIC);
      }
    } else if (element instanceof JSArgumentList) {
      // An object passed as a call argument: `JSSymbolUtil` picks the qualifier from the argument
      // list, and the context is left unchanged.
      qualifyingExpression = JSSymbolUtil.findQualifyingExpressionFromArgumentList((JSArgumentList)element);
    }

    // Handle situations like MyNS = {}
    if (qualifyingExpression == null && (parentContainerParent instanceof JSObjectLiteralExpression)) {
      JSSymbolNamespace namespace = JSSymbolUtil.findNamespace((JSExpression) parentContainerParent);
      if (namespace != null) {
        JSQualifiedName name = namespace.getQualifiedName();
        if (name != null) {
          forcedContextType = name.getQualifiedName();
        }
      }
    }
  }


  @Nullable
  private JSType getQualifierAsJSType(final PsiElement scope) {
    final String typeString = getQualifierAsString();

    if (typeString == null) return null;
    // Tags that declare class membership; any of them on the container marks the type as
    // explicitly declared.
    final JSDocumentationProcessor.MetaDocType[] classMarkers = {JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
      JSDocumentationProcessor.MetaDocType.CLASS, JSDocumentationProcessor.MetaDocType.MEMBER_OF,
      JSDocumentationProcessor.MetaDocType.NAME, JSDocumentationProcessor.MetaDocType.THIS,
      JSDocumentationProcessor.MetaDocType.ALIAS};
    final boolean explicitlyDeclared = forcedContextType != null ||
                                       JSDocumentationUtils.hasJSDocTag(parentContainer, classMarkers);
    // The scope element serves as the type source when no qualifier was found.
    final PsiElement sourceElement = qualifyingExpression != null ? qualifyingExpression:scope;
    final JSTypeSource source = JSTypeSourceFactory.createTypeSource(sourceElement, explicitlyDeclared);
    JSType type = JSTypeUtils.createType(typeString, source);

    final JSContext jsContext = getJSContext();
    // Named types are recreated with a non-INSTANCE context, so the type for `var X = {...}`
    // carries STATIC rather than the default.
    if (type instanceof JSNamedType && jsContext != JSContext.INSTANCE) {
      type = JSNamedType.createType(typeString, source, jsContext);
    }

    return type;
  }

  @Nullable
  private String getQualifierAsString() {
    if (forcedContextType != null) {
      return forcedContextType;
    }

    if ((parentContainer instanceof JSFunction) && DialectDetector.isActionScript(parentContainer)) {
      return "*";
    }

    if (qualifyingExpression instanceof JSLiteralExpression) {
      // A string-literal qualifier such as `'my.ns'` yields `my.ns`.
      return StringUtil.unquoteString(qualifyingExpression.getText());
    }
    else if (qualifyingExpression instanceof JSReferenceExpression) {
      // Local-variable substitution is tried first; only if it yields no name is the reference's
      // own accurate name used.
      final JSNamespaceEvaluationResult ns = JSSymbolUtil.replaceLocalVars((JSReferenceExpression) qualifyingExpression);
      if (ns != null && ns.getQualifiedName() != null) return ns.getQualifiedName().getQualifiedName();

      final JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName((PsiQualifiedReference) qualifyingExpression);
      return name != null ? name.getQualifiedName() : null;
    }
    else if (qualifyingExpression instanceof JSNamedElement) {
      return ((JSNamedElement)qualifyingExpression).getName();
    }
    else if (parentContainer instanceof JSQualifiedNamedElement) {
      final String name = ((JSQualifiedNamedElement)parentContainer).getQualifiedName();
      if (name != null) return name;
    }

    return null;
  }

  @Nullable
  public static String getQualifierOfExprAsString(@NotNull JSElement expr) {
    if (expr instanceof JSNamedElement) {
      return ((JSNamedElement)expr).getName();
    } else if (expr instanceof JSReferenceExpression) {
      JSNamespaceEvaluationResult result =
        JSSymbolUtil.createNamespaceFromReferenceExpression((JSReferenceExpression) expr, JSContext.UNKNOWN, true);
      JSQualifiedName name = result != null ? result.getQualifiedName():null;

      if (name != null) {
        return name.getQualifiedName();
      }
    }

    if (expr instanceof JSLiteralExpression) {
      return StringUtil.unquoteString(expr.getText());
    }

    return null;
  }

  @Nullable
  public static PsiElement findContextElement(@NotNull final JSThisExpression thisExpression) {
    PsiElement parentContainer = thisExpression;

    while(true) {
      parentContainer = PsiTreeUtil.getParentOfType(parentContainer, JSFunction.class, JSClass.class);

      // Arrow functions are skipped, so the search continues from them; a null result fails
      // `instanceof` and ends the loop.
      if (parentContainer instanceof JSFunction &&
          JSPsiImplUtils.isArrowFunction((JSFunction) parentContainer) != null)
      {
        continue;
      }
      break;
    }
    PsiElement parentContainerParent;

    if (parentContainer != null && (parentContainerParent = parentContainer.getParent()) instanceof JSClass) {
      parentContainer = parentContainerParent;
    }

    return parentContainer;
  }
}
