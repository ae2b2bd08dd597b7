/*
 * Resolves the JavaScript namespace (a qualified name plus a static, prototype or instance
 * context) that an element's `this` or enclosing member belongs to. `resolveContext` builds a
 * fresh resolver for each call. `doResolveContext` first checks JSDoc context types, then finds
 * the nearest non-arrow function or class and looks at how that function is defined: assigned
 * through `this`, `prototype` or a qualified reference, held by an object-literal property,
 * wrapped in `new`, passed through `apply`/`bind`, or used as an anonymous default export. Most
 * paths store a qualifying expression and finish in `getQualifierAsNamespace`, which uses
 * `getQualifierAsString` to turn that expression, or the container, into a namespace. The two
 * mutable fields are written during the walk and read at the end, so an instance must not be
 * reused. When AST access is off, comment lookups and most tree inspection are skipped.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSStringUtil
import com.intellij.lang.javascript.JavaScriptSupportLoader
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor
import com.intellij.lang.javascript.documentation.JSDocumentationUtils
import com.intellij.lang.javascript.index.FrameworkIndexingHandler
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.psi.JSArgumentList
import com.intellij.lang.javascript.psi.JSAssignmentExpression
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSDefinitionExpression
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSFunctionProperty
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.JSNamespace
import com.intellij.lang.javascript.psi.JSNewExpression
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSParenthesizedExpression
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSThisExpression
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSNamedType
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiQualifiedReference
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ObjectUtils

/**
 * `isAstAccessAllowed` gates every JSDoc lookup and most inspection of surrounding syntax; with it
 * false, only stub-level information and the container's own names are used.
 */
class JSContextResolver private constructor(private val isAstAccessAllowed: Boolean) {
  /**
   * Set by `findNamespaceFromQualifyingExpression` and read by `getQualifierAsString`.
   * `getQualifierAsNamespace` replaces a `X.prototype` reference here with `X`.
   */
  private var qualifyingExpression: PsiElement? = null
  /**
   * Holds the enclosing non-arrow function or class. It is switched to a property when resolving
   * from an object literal, and to the owning class in `getQualifierAsNamespace`.
   */
  private var parentContainer: JSNamedElement? = null

  /**
   * Tries sources in a fixed order and returns the first hit. It recurses for `this.m = function`
   * and for `.bind(this)`.
   */
  private fun doResolveContext(context: PsiElement): JSNamespace? {
    // An explicit JSDoc context on the element itself wins over everything else.
    findContextTypeFromComment(context)?.let { return@doResolveContext it }

    // Records the container as a side effect even when its comment gives nothing, because every
    // later step reads `parentContainer`.
    JSContextResolver.findMemberFunctionOrClass(context).also { parentContainer = it }
      .let(::findContextTypeFromComment)
      ?.let { return@doResolveContext it }

    // Only function expressions and function properties are analysed by their definition site.
    // Named declarations and classes go straight to the final fallback.
    if (parentContainer is JSFunctionExpression || parentContainer is JSFunctionProperty) {
      val functionExpression = parentContainer as? JSFunctionExpression
      // For a function expression, this is its syntactic parent: an assignment, property, `new`,
      // call reference or export. For a function property, it is the property itself.
      val contextFn: PsiElement? = functionExpression?.context ?: parentContainer

      findContextTypeFromComment(contextFn)?.let { return@doResolveContext it }

      // Handles forms such as `Foo.prototype.bar = function(){}` and `ns.helper = function(){}`.
      if (contextFn is JSAssignmentExpression && isAstAccessAllowed) {
        val fnExpr = contextFn.definitionExpression?.expression
        (fnExpr as? JSReferenceExpression)?.let { referenceExpression ->
          val qualifier = referenceExpression.qualifier
          if (qualifier is JSThisExpression) {
            // For `this.m = function(){}`, the resolver resolves the context of that `this`. An
            // instance-context result is turned into prototype context, because the assigned
            // function becomes a member.
            return@doResolveContext doResolveContext(qualifier)?.let {
              if (it is JSNamedType && it.typeContext == JSTypeContext.INSTANCE) {
                it.copyWithTypeContext(JSTypeContext.PROTOTYPE)
              }
              else {
                it
              }
            }
          }
          else if (qualifier is JSReferenceExpression) {
            val qText = qualifier.referenceName
            // For `A.B.prototype.m = function`, the part before `prototype` (`A.B`) is resolved in
            // instance context.
            if ("prototype" == qText) {
              //may have other qualifiers but still be resolved as namespace
              qualifier.qualifier?.let { qNameRef ->
                findNamespaceFromQualifyingExpression(qNameRef, JSTypeContext.INSTANCE)?.let { return@doResolveContext it }
              }
            }
            else {
              // names starting with an upper-case letter are treated as constructors
              val refName = referenceExpression.referenceName
              // For example, `ns.Foo = function` counts as a constructor. It skips the static
              // lookup and reaches the prototype lookup of `ns.Foo`. `ns.helper = function`
              // resolves to `ns` in static context.
              val isConstructor = !StringUtil.isEmpty(refName) && Character.isUpperCase(refName!!.get(0))
              // exports (see JSSymbolUtil.isExplicitExportReference) are left to the prototype lookup below
              if (!isConstructor && !JSSymbolUtil.isExplicitExportReference(referenceExpression)) {
                findNamespaceFromQualifyingExpression(qualifier, JSTypeContext.STATIC)?.let { return@doResolveContext it }
              }
            }
          }
        }
        // Fallback for assignments: the whole target (e.g. `ns.Foo`) is resolved in prototype
        // context. A missing target skips this step.
        fnExpr?.let { findNamespaceFromQualifyingExpression(it, JSTypeContext.PROTOTYPE) }?.let { return@doResolveContext it }
      }
      else if (contextFn is JSProperty) {
        // Makes the property the container, so JSDoc checks and the final naming use it.
        parentContainer = contextFn
        proceedFromProperty(contextFn)?.let { return@doResolveContext it }
      }
      else if (contextFn is JSNewExpression) {
        // The nearest of these three types decides the case. `var X = new function(){}` gives `X`,
        // and `a.b = new function(){}` gives `a.b`, both static. If an argument list is nearer,
        // neither branch applies.
        var parent = PsiTreeUtil.getParentOfType(contextFn, JSVariable::class.java, JSAssignmentExpression::class.java,
                                                                       JSArgumentList::class.java)
        if (parent is JSVariable) {
          findNamespaceFromQualifyingExpression(parent, JSTypeContext.STATIC)?.let { return@doResolveContext it }
        }
        else if (parent is JSAssignmentExpression) {
          parent.lOperand?.let {
            (it as? JSDefinitionExpression)?.expression?.let { qNameRef ->
              findNamespaceFromQualifyingExpression(qNameRef, JSTypeContext.STATIC)?.let { return@doResolveContext it }
            }
          }
        }
      }
      else if (contextFn is JSReferenceExpression) {
        // Covers a function expression used as the qualifier of a call, e.g.
        // `function(){}.apply(NS)`.
        processRefExpr(contextFn)?.let { return@doResolveContext it }
      }
      else if (contextFn is JSParenthesizedExpression) {
        // Same as above for `(function(){}).bind(this)`, after skipping the parentheses.
        val expression = JSPsiImplUtils.getNonParenthesizeParent(contextFn)
        if (expression is JSReferenceExpression) {
          processRefExpr(expression)?.let { return@doResolveContext it }
        }
      }
      else if (contextFn is ES6ExportDefaultAssignment) {
        // An anonymous `export default function(){}` gets a namespace named with the quoted text
        // `"default"` in instance context. A named default export falls through.
        if (parentContainer!!.name == null) {
          val qname = JSQualifiedNameImpl.create("\"default\"", null)
          return JSNamedTypeFactory.createNamespace(qname, JSContext.INSTANCE, contextFn, true)
        }
      }
    }
    else if (isAstAccessAllowed && parentContainer == null) {
      // The search is non-strict, so `context` may itself be the property.
      val p = PsiTreeUtil.getNonStrictParentOfType(context, JSProperty::class.java)
      if (p != null) {
        proceedFromProperty(p)?.let {return@doResolveContext it }
      }
      else if (context is JSVarStatement) {
        val variables = context.getVariables()
        if (variables.size > 0) {
          // Only the first declared variable is used, e.g. `X` in `var X = ..., Y = ...`.
          findNamespaceFromQualifyingExpression(variables[0], JSTypeContext.STATIC)?.let { return@doResolveContext it }
        }
      }
    }
    // Final fallback. It uses whatever qualifying expression and container the steps above left
    // behind.
    return getQualifierAsNamespace(context, JSTypeContext.PROTOTYPE)
  }

  /**
   * Returns null without AST access. A comment-derived type that is not a namespace is ignored.
   */
  private fun findContextTypeFromComment(container: PsiElement?): JSNamespace? {
    if (!isAstAccessAllowed) {
      return null
    }
    return JSDocumentationUtils.findContextType(container) as? JSNamespace
  }

  /**
   * The argument is the `fn.apply` / `fn.bind` reference and must be the callee of a call.
   * `apply(X)` with one reference argument gives `X` in static context. `bind(this)` with one
   * argument resolves that `this` recursively. Any other shape returns null.
   */
  private fun processRefExpr(parentContainerGrandParent: JSReferenceExpression): JSNamespace? {
    val parent = parentContainerGrandParent.parent
    if (parent !is JSCallExpression) return null

    val methodName = parentContainerGrandParent.referenceName
    if ("apply" == methodName) {
      val argumentList = parent.argumentList
      if (argumentList != null) {
        val args = argumentList.arguments
        if (args.size == 1 && args[0] is JSReferenceExpression) {
          args[0]?.let { qualifyingExpression ->
            findNamespaceFromQualifyingExpression(qualifyingExpression, JSTypeContext.STATIC)?.let { return it }
          }
        }
      }
    }
    else if ("bind" == methodName) {
      val argumentList = parent.argumentList
      if (argumentList != null) {
        val args = argumentList.arguments
        if (args.size == 1 && args[0] is JSThisExpression) {
          return doResolveContext(args[0])
        }
      }
    }
    return null
  }

  /**
   * Only properties directly inside an object literal are handled; others give null. With AST
   * access, a `get`/`set` property in `Object.defineProperty(P, "x", {get: ...})` resolves to `P`
   * in static context.
   */
  private fun proceedFromProperty(property: JSProperty): JSNamespace? {
    (JSStubBasedPsiTreeUtil.getParentOrNull(property) as? JSObjectLiteralExpression)?.let { parent ->
      if (isAstAccessAllowed) {
        val name = property.name
        if ("get" == name || "set" == name) {
          val argumentList = parent.parent
          if (argumentList is JSArgumentList) {
            val callExpression = argumentList.parent
            if (callExpression is JSCallExpression) {
              val rExpr = callExpression.methodExpression
              if (rExpr is JSReferenceExpression && JSSymbolUtil.isAccurateReferenceExpressionName(rExpr, "Object", "defineProperty")) {
                // Takes the first argument of the `defineProperty` call as the object receiving
                // the property.
                val proto = argumentList.arguments[0]
                return findNamespaceFromQualifyingExpression(proto, JSTypeContext.STATIC)
              }
            }
          }
        }
      }
      // Everything else is decided by the object literal that owns the property.
      return proceedFromProperty(parent)
    }
    return null
  }

  /**
   * Three sources are tried in order. First, the first framework indexing handler that names the
   * literal, giving an unknown context. Second, `JSSymbolUtil.findNamespace`, made non-strict.
   * Third, the element the literal initialises, in static context (e.g. `X` for `var X = {...}`).
   * Only the third runs without AST access.
   */
  private fun proceedFromProperty(objectLiteral: JSObjectLiteralExpression): JSNamespace? {
    if (isAstAccessAllowed) {
      for (handler in FrameworkIndexingHandler.getIndexingHandlers()) {
        handler.resolveContextFromProperty(objectLiteral, false)?.let {
          val qName = JSQualifiedNameImpl.fromQualifiedName(it)
          return JSNamedTypeFactory.createNamespace(qName, JSContext.UNKNOWN, objectLiteral, true)
        }
      }
    }

    if (isAstAccessAllowed) {
      JSSymbolUtil.findNamespace(objectLiteral)?.let {
        return it.copyWithStrict(false) as JSNamespace
      }
    }

    JSPsiImplUtils.getInitializedElement(objectLiteral, isAstAccessAllowed)
      ?.let { findNamespaceFromQualifyingExpression(it, JSTypeContext.STATIC) }
      ?.let { return it }
    return null
  }

  /**
   * Unwraps a definition expression to its reference for the stored field. The original argument
   * is still passed as `context`, which is used only when there is no container and as a fallback
   * source.
   */
  private fun findNamespaceFromQualifyingExpression(qualifyingExpression: PsiElement, typeContext: JSTypeContext): JSNamespace? {
    var expressionToUse = qualifyingExpression
    if (isAstAccessAllowed && qualifyingExpression is JSDefinitionExpression) {
      val expression = qualifyingExpression.expression
      if (expression is JSReferenceExpression) {
        expressionToUse = expression
      }
    }

    this.qualifyingExpression = expressionToUse

    return getQualifierAsNamespace(qualifyingExpression, typeContext)
  }

  /**
   * Precedence: an ActionScript function gives `"*"`. A string literal gives its unquoted value,
   * e.g. `"a.b"` becomes `a.b`. A reference gives its local-variable replacement, or else its
   * exact qualified name. A named element gives its name. Otherwise the container's qualified name
   * is used.
   */
  private fun getQualifierAsString(): String? {
    if (parentContainer is JSFunction) {
      if (DialectDetector.isActionScript(parentContainer!!)) {
        return "*"
      }
    }

    val qe = qualifyingExpression
    if (qe is JSLiteralExpression) {
      return JSStringUtil.unquoteAndUnescapeStringLiteralValue(qe!!.text)
    }
    if (qe is JSReferenceExpression) {
      val ns = JSSymbolUtil.replaceLocalVars(qe)
      // When the reference maps through local variables to a namespace with a qualified name, that
      // name is preferred.
      if (ns != null && ns.qualifiedName != null) return ns.qualifiedName!!.qualifiedName

      return JSSymbolUtil.getAccurateReferenceName(qe as PsiQualifiedReference)?.qualifiedName
    }
    if (qe is JSNamedElement) return (qe as JSNamedElement).name
    if (parentContainer is JSQualifiedNamedElement) return (parentContainer as JSQualifiedNamedElement).qualifiedName
    return null
  }

  /**
   * `isDeclaration` is true for static and prototype contexts. For example, qualifying expression
   * `Foo.prototype` becomes `Foo` with instance context and `isDeclaration` true.
   */
  private fun getQualifierAsNamespace(context: PsiElement, typeContext: JSTypeContext): JSNamespace? {
    var isDeclaration = typeContext != JSTypeContext.INSTANCE
    var jsContext = typeContext.toJSContext()

    val qe = qualifyingExpression
    if (qe is JSExpression) {
      if (qe is JSReferenceExpression && "prototype" == qe.referenceName) {
        qualifyingExpression = qe.qualifier
        isDeclaration = true
        jsContext = JSContext.INSTANCE
        //qname is calculated from qe but if we have prototype/instance context - reference to class itself or instance is expected
      }
      else if (isAstAccessAllowed) {
        // Local evaluation of the expression. A named result gets its context combined with the
        // requested one and is returned non-strict, skipping the class and comment steps.
        var ns = if (qe is JSReferenceExpression) JSSymbolUtil.evaluateNamespaceLocally(qe) else JSSymbolUtil.evaluateNamespaceLocally(qe)
        if (ns != null) {
          if (ns is JSNamedType) {
            ns = ns.copyWithJSContext(JSTypeUtils.combineJSContexts((ns as JSNamedType).jsContext, jsContext))
          }
          return ns.copyWithStrict(false) as JSNamespace
        }
      }
    }

    // The container's context, or else the file when there is no container.
    var parentContainerParent: PsiElement? = if (parentContainer != null) parentContainer!!.context else context.containingFile

    // For a file with a host context, the class the host refers to is used instead. The exception
    // is a file with a container whose context is a Bindows file.
    if (isAstAccessAllowed && parentContainerParent is JSFile) {
      val fileContext = (parentContainerParent as JSFile).context

      if (parentContainer == null || fileContext == null || !JavaScriptSupportLoader.isBindowsFile(fileContext)) {
        parentContainerParent = JSResolveUtil.getClassReferenceForXmlFromContext(parentContainerParent)
      }
    }

    // Members of a class take their own context (static or instance) and count as declarations.
    // The class then becomes the container, so its qualified name is used below.
    if (parentContainerParent is JSClass) {
      if (parentContainer is JSElementBase) {
        isDeclaration = true
        jsContext = (parentContainer as JSElementBase).jsContext
      }

      parentContainer = parentContainerParent as JSNamedElement
    }

    // JSDoc on the qualifying expression overrides the computed name.
    val ns = findContextTypeFromComment(qualifyingExpression)
    if (ns != null) {
      return ns
    }

    val qualifierAsString = getQualifierAsString()
    if (qualifierAsString != null) {
      val qName = JSQualifiedNameImpl.fromQualifiedName(qualifierAsString)
      // Any of these JSDoc tags on the container marks the namespace as explicitly declared.
      val isExplicitlyDeclared =
        isAstAccessAllowed &&
        JSDocumentationUtils.hasJSDocTag(parentContainer, JSDocumentationProcessor.MetaDocType.CONSTRUCTOR,
                                         JSDocumentationProcessor.MetaDocType.CLASS,
                                         JSDocumentationProcessor.MetaDocType.MEMBER_OF,
                                         JSDocumentationProcessor.MetaDocType.NAME,
                                         JSDocumentationProcessor.MetaDocType.THIS,
                                         JSDocumentationProcessor.MetaDocType.ALIAS)

      // A namespace is also strict for a class that is not XML-backed and has no `extends` list.
      val isStrict: Boolean = isExplicitlyDeclared || (parentContainer is JSClass && parentContainer !is XmlBackedJSClass && (parentContainer as JSClass).extendsList == null)

      val sourceElement: PsiElement = ObjectUtils.notNull(qualifyingExpression, context)

      // A namespace is local only when it is not ActionScript, has no qualifying expression, is
      // not explicitly declared, and its container has a use-scope element.
      val isLocal: Boolean =
        !DialectDetector.isActionScript(sourceElement) &&
        qualifyingExpression == null &&
        !isExplicitlyDeclared &&
        parentContainer != null &&
        JSUseScopeProvider.getUseScopeElement(parentContainer!!) != null
      // The source is the first of these that exists: a reference source element, a reference
      // qualifying expression, or the container.
      val source: JSElement? = (sourceElement as? JSReferenceExpression)
                               ?: (qualifyingExpression as? JSReferenceExpression)
                               ?: (parentContainer as JSElement?)
      return JSNamedTypeFactory.createNamespace(qName, jsContext, source, isStrict, isDeclaration, isLocal)
    }

    // No qualifier string means no namespace.
    return null
  }

  companion object {
    @JvmOverloads
    @JvmStatic
    fun resolveContext(element: PsiElement, isAstAccessAllowed: Boolean = true): JSNamespace? {
      return JSContextResolver(isAstAccessAllowed).doResolveContext(element)
    }

    @JvmStatic
    fun findContextElement(thisExpression: PsiElement): PsiElement? {
      var parentContainer = JSContextResolver.findMemberFunctionOrClass(thisExpression)
      if(parentContainer != null) {
        val maybeClass = parentContainer.parent
        if (maybeClass is JSClass) {
          return maybeClass
        }
      }
      return parentContainer
    }

    /**
     * Walks up through contexts, skipping arrow functions, until it finds a non-arrow function or
     * class, or null if there is none.
     */
    private fun findMemberFunctionOrClass(thisExpression: PsiElement): JSNamedElement? {
      var parentFunction = PsiTreeUtil.getContextOfType(thisExpression, JSFunction::class.java, JSClass::class.java) as JSQualifiedNamedElement?
      while (parentFunction is JSFunction && (parentFunction as JSFunction).isArrowFunction()) {
        parentFunction =
          PsiTreeUtil.getContextOfType(parentFunction, JSFunction::class.java, JSClass::class.java) as JSQualifiedNamedElement?
      }
      return parentFunction
    }
  }
}
