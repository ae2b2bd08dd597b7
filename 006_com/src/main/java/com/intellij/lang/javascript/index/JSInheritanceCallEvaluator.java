/*
 * Recognizes JavaScript calls that define or extend a type, and reports which expression is the
 * base, which optional expression supplies mixed-in members, which expression receives the result,
 * and in which context (static, instance or unknown). findInheritance first filters on the simple
 * method name through isInheritanceMethodNameCandidate, which also consults every registered
 * FrameworkIndexingHandler. It then matches the callee's qualified name against known library
 * patterns, then falls back to name and argument-shape heuristics, and returns null when nothing
 * matches. A JSInheritanceCallResult can later turn its destination into a namespace, falling back
 * to the variable or property that the call initializes.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates inheritance calls. If call expression with specified method expression does not look like inheritance call null is returned.
 */
public class JSInheritanceCallEvaluator {
  /**
   * Cheap pre-filter that every call must pass before findInheritance looks at arguments.
   * "extend", "inherit" and "create" match as case-insensitive substrings, so "createClass" or
   * "myInherits" pass. "call", "Class", "implement", "declare" and "merge" must match exactly and
   * case-sensitively.
   */
  public static boolean isInheritanceMethodNameCandidate(@NotNull final String name) {
    return ("call".equals(name))||
           ("Class".equals(name)) ||
           (StringUtil.containsIgnoreCase(name, EXTEND_METHOD_PART)) ||
           (StringUtil.containsIgnoreCase(name, INHERIT_METHOD_PART)) ||
           (StringUtil.containsIgnoreCase(name, CREATE_METHOD_PART)) ||
           (StringUtil.equals(name, IMPLEMENT_METHOD_NAME)) ||
           (StringUtil.equals(name, "declare")) ||
           (StringUtil.equals(name, MERGE_METHOD_NAME)) ||
           (isFrameworkInheritanceMethod(name));
  }

  /**
   * Compares the name exactly against each handler's inheritanceMethodNames and returns true on
   * the first hit.
   */
  private static boolean isFrameworkInheritanceMethod(@NotNull String name) {
    for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getIndexingHandlers()) {
      for (String methodName : indexingHandler.inheritanceMethodNames()) {
        if (StringUtil.equals(name, methodName)) return true;
      }
    }
    return false;
  }

  /**
   * Immutable holder for one recognized call. The same expression may fill several roles; for
   * example, `extend(a, b)` yields a as both base and destination.
   */
  public static class JSInheritanceCallResult {
    @NotNull public final JSExpression base;
    @Nullable public final JSExpression mixed;
    @NotNull public final JSExpression destination;
    @NotNull public final JSContext context;
    /**
     * When true, the value of the call itself is the destination, so
     * evaluateOrFindDestinationNamespace may use the element the call initializes as the
     * namespace.
     */
    public final boolean isCallExpressionMatchesDestination;

    public JSInheritanceCallResult(@NotNull final JSExpression base,
                                   @Nullable final JSExpression mixed,
                                   @NotNull final JSExpression destination,
                                   @NotNull final JSContext context,
                                   boolean isCallExpressionMatchesDestination) {
      this.base = base;
      this.mixed = mixed;
      this.destination = destination;
      this.context = context;
      this.isCallExpressionMatchesDestination = isCallExpressionMatchesDestination;
    }

    /**
     * Resolves the destination in order: local namespace evaluation of the destination, then the
     * destination's qualifier text, then the element initialized by the call. The second path
     * returns at once, so its namespace carries this.context without the combination step at the
     * end.
     */
    @Nullable
    public JSNamespace evaluateOrFindDestinationNamespace(@NotNull final JSCallExpression callExpression) {
      JSNamespace destinationNs = null;
      // The call itself and new-expressions are not evaluated here; such destinations are resolved
      // by the later fallbacks.
      if (destination != callExpression && !(destination instanceof JSNewExpression)) {
        JSNamespaceEvaluationResult evaluated = JSSymbolUtil.evaluateNamespaceLocally(destination);
        if (evaluated != null) destinationNs = JSNamedTypeFactory.createNamespace(evaluated.getQualifiedName(), evaluated.getJSContext(), destination);
      }
      if (destinationNs == null) {
          String s = JSSymbolUtil.getQualifierOfExprAsString(destination);
          if (s != null) {
              return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(s), context, destination, false, true);
          }
      }
      // Applies only to patterns that set the flag, such as `Ext.extend` or `Object.create`, where
      // the call's value is the new type.
      if (destinationNs == null && isCallExpressionMatchesDestination) {
        destinationNs = getInitializedNamespace(callExpression, context);
      }
      if (destinationNs != null) {
        // Replaces the namespace with a copy whose context merges its own context with the one
        // chosen by the matched pattern.
        destinationNs = JSNamedTypeFactory.copyWithJSContext(
          destinationNs,
          JSTypeUtils.combineJSContexts(destinationNs.getJSContext(), context));
      }
      return destinationNs;
    }

    @Nullable
    private static JSNamespace getInitializedNamespace(@NotNull final JSExpression expression, @NotNull final JSContext jsContext) {
      final JSNamedElement initializedElement = JSPsiImplUtils.getInitializedElement(expression, true, false);

      if (initializedElement instanceof JSDefinitionExpression) {
        final JSExpression assignedTo = ((JSDefinitionExpression)initializedElement).getExpression();
        if (assignedTo instanceof JSReferenceExpression) {
          return JSStubIndexingUtils.getNamespaceFromReferenceExpression((JSReferenceExpression)assignedTo, jsContext);
        }
      } else if (initializedElement instanceof JSVariable) {
        final String name = initializedElement.getName();
        if (name != null) {
          return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), jsContext, initializedElement, false);
        }
      }
      return null;
    }
  }

  /**
   * EXTEND and the private INHERIT and CREATE parts are used as substrings, while IMPLEMENT and
   * MERGE are compared as whole names.
   */
  public static final String EXTEND_METHOD_PART = "extend";
  public static final String IMPLEMENT_METHOD_NAME = "implement";
  private static final String INHERIT_METHOD_PART = "inherit";
  private static final String MERGE_METHOD_NAME = "merge";
  private static final String CREATE_METHOD_PART = "create";

  /**
   * Returns null unless the callee is a named reference that passes the name filter and the call
   * has a non-null first argument. Exact qualified-name patterns are checked before the looser
   * name-based fallbacks, so their order decides which result wins.
   */
  @Nullable
  public static JSInheritanceCallResult findInheritance(@NotNull final JSCallExpression callExpression) {
    final JSExpression rawMethodExpression = callExpression.getMethodExpression();
    if(!(rawMethodExpression instanceof JSReferenceExpression)) return null;


    final JSReferenceExpression methodExpression = (JSReferenceExpression)rawMethodExpression;
    final String name = methodExpression.getReferenceName();
    if(name == null) return null;

    if (!isInheritanceMethodNameCandidate(name)) return null;

    JSArgumentList argumentList = callExpression.getArgumentList();
    if(argumentList == null) return null;

    final JSExpression[] arguments = argumentList.getArguments();
    if(arguments.length == 0) return null;

    final JSExpression firstArgument = arguments[0];
    if(firstArgument == null) return null;

    final JSExpression secondArgument = arguments.length >= 2 ? arguments[1] : null;

    JSExpression qualifier = methodExpression.getQualifier();
    // `Parent.call(this, ...)` yields base Parent and destination `this`. An unqualified
    // `call(...)` falls through to the checks below.
    if ("call".equals(name)) {
        if (qualifier != null) {
            return new JSInheritanceCallResult(qualifier, null, firstArgument, JSContext.INSTANCE, false);
        }
    }

    String qualifiedName = null;
    JSQualifiedName qName = JSSymbolUtil.getAccurateReferenceName(methodExpression);
    if (qName != null) {
      qualifiedName = qName.getQualifiedName();
    }
    // A null qualified name is switched on as "", which matches no case and goes to the
    // heuristics.
    switch (qualifiedName != null ? qualifiedName : "") {
      case "Ext.extend":
        return new JSInheritanceCallResult(firstArgument, secondArgument, callExpression, JSContext.INSTANCE, true);
      case "merge":
      case "extend":
      case "Object.extend":
        // `extend(target, source)` copies source onto target, so the first argument is both base
        // and destination, in STATIC context.
        return new JSInheritanceCallResult(firstArgument, secondArgument, firstArgument, JSContext.STATIC, true);
      case "goog.inherits":
        // For `goog.inherits(Child, Parent)` the second argument is the base. Without it, the call
        // expression itself is used as the base so the non-null field is filled.
        return new JSInheritanceCallResult(secondArgument != null ? secondArgument : callExpression, secondArgument, firstArgument, JSContext.INSTANCE, false);
      case "_.extend":
      case "dojo.declare":
      case "$.widget":
        // The three-argument form, such as `dojo.declare("a.B", Base, {...})`, gives base Base,
        // members `{...}` and destination "a.B". With two arguments, the first is both base and
        // destination and the second holds the members. One argument yields null.
        if (secondArgument == null) return null;
        final JSExpression thirdArgument = arguments.length >= 3 ? arguments[2] : null;
        return thirdArgument != null
                ? new JSInheritanceCallResult(secondArgument, thirdArgument, firstArgument, JSContext.INSTANCE, false)
                : new JSInheritanceCallResult(firstArgument, secondArgument, firstArgument, JSContext.INSTANCE, false);
      case "jQuery.extend":
      case "jQuery.fn.extend":
      case "jQuery.each":
      case "jQuery.fn.each":
        // For `jQuery.fn.extend({...})` the qualifier `jQuery.fn` is replaced by its own qualifier
        // `jQuery`. For `jQuery.extend({...})` the qualifier `jQuery` has no qualifier and is
        // kept, so both forms target jQuery.
        if (!(qualifier instanceof JSReferenceExpression)) return null;
        final JSExpression qualifierQualifier = ((JSReferenceExpression)qualifier).getQualifier();
        if (qualifierQualifier instanceof JSReferenceExpression) qualifier = qualifierQualifier;
        return new JSInheritanceCallResult(qualifier, firstArgument, qualifier, JSContext.UNKNOWN, false);
        case "Object.create":
            // `Object.create(proto, props)`: the call's value is the new object and the prototype
            // is the base, in STATIC context.
            return new JSInheritanceCallResult(firstArgument, secondArgument, callExpression, JSContext.STATIC, true);
      default:
    }

    // "createClass" matches on the simple name whatever the qualifier, while "createReactClass"
    // must be the full qualified name. The call is both base and destination, and the first
    // argument supplies the members.
    if (name.equals("createClass") || "createReactClass".equals(qualifiedName)) {
        return new JSInheritanceCallResult(callExpression, firstArgument, callExpression, JSContext.INSTANCE, true);
    }

    if ("Class".equals(qualifiedName) && callExpression instanceof JSNewExpression) {
        return new JSInheritanceCallResult(callExpression, firstArgument, callExpression, JSContext.INSTANCE, true);
    }

    // Uses only the last segment of the qualifier; in `dojo.lang.extend(a, b)` the parent name is
    // "lang", which matches below.
    String parentName = qualifier instanceof JSReferenceExpression ? ((JSReferenceExpression)qualifier).getReferenceName() : null;
    if (parentName != null) {
      if(EXTEND_METHOD_PART.equals(name) &&
         (parentName.equals("dojo") || parentName.equals("YAHOO") || parentName.equals("lang"))
      ) {
        return new JSInheritanceCallResult(firstArgument, secondArgument, firstArgument, JSContext.INSTANCE, true);
      }
    }
    if ("Class.create".equals(qualifiedName) || "Class.extend".equals(qualifiedName)) {
      // `Class.create({...})` with an object literal has no separate base, so the call fills that
      // role. Otherwise the first argument is the base and the second supplies the members.
      return firstArgument instanceof JSObjectLiteralExpression ? new JSInheritanceCallResult(callExpression, firstArgument, callExpression, JSContext.INSTANCE, true) : new JSInheritanceCallResult(firstArgument, secondArgument, callExpression, JSContext.INSTANCE, true);
    }

    // `X.implement(members)` with exactly one argument mixes the members into X itself.
    if (IMPLEMENT_METHOD_NAME.equals(name) && qualifier instanceof JSReferenceExpression && arguments.length == 1) {
      return new JSInheritanceCallResult(qualifier, firstArgument, qualifier, JSContext.INSTANCE, true);
    }

    if (EXTEND_METHOD_PART.equals(name) && qualifier instanceof JSReferenceExpression && arguments.length == 1) {
      // In a bare statement `X.extend({...});` X is modified in place with UNKNOWN context. In
      // `var Y = X.extend({...})` the call value is the destination with INSTANCE context.
      boolean modify = callExpression.getParent() instanceof JSExpressionStatement;
      return new JSInheritanceCallResult(qualifier, firstArgument, modify ? qualifier : callExpression, modify ? JSContext.UNKNOWN : JSContext.INSTANCE, true);
    }

    final JSNamedElement initializedElement = JSPsiImplUtils.getInitializedElement(callExpression, true, false);
    // A call that initializes a property named "propTypes" is kept out of the generic fallbacks
    // below.
    if (initializedElement instanceof JSProperty && "propTypes".equals(initializedElement.getName())) {
        return null;
    }

    // For any remaining name containing "extend" or "inherit", such as `myInherit(Child, Mixin)`,
    // the first argument is base and destination and the second supplies the members.
    if (StringUtil.containsIgnoreCase(name, EXTEND_METHOD_PART) || StringUtil.containsIgnoreCase(name, INHERIT_METHOD_PART)) {
        return new JSInheritanceCallResult(firstArgument, secondArgument, firstArgument, JSContext.INSTANCE, true);
    }

    // Catches two-argument forms like an unqualified `declare("a.B", {...})`: a literal first
    // argument names the type and an object literal gives its members.
    if (arguments.length == 2 &&
        firstArgument instanceof JSLiteralExpression &&
        secondArgument instanceof JSObjectLiteralExpression
    ) {
        return new JSInheritanceCallResult(firstArgument, secondArgument, firstArgument, JSContext.INSTANCE, false);
    }

    return null;
  }
}
