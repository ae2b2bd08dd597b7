/*
 * Supplies expected types for positions in JSX code. findExpectedType picks a branch by the
 * element's parent: a static, untyped defaultProps field gets the class component's props type; an
 * expression embedded in a JSX attribute or component body gets the attribute's type or the
 * children prop's type; a property of an object literal passed to StyleSheet.create gets a union
 * of the React style types that resolve. Each branch, and any position outside these patterns,
 * returns null when nothing applies.
 */
package com.intellij.lang.javascript.frameworks.react

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.frameworks.JSFrameworkSpecificHandler
import com.intellij.lang.javascript.frameworks.jsx.JSXImplementation
import com.intellij.lang.javascript.frameworks.jsx.references.JSXResolveUtil
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExecutionScope
import com.intellij.lang.javascript.psi.JSExpectedTypeKind
import com.intellij.lang.javascript.psi.JSField
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl
import com.intellij.lang.javascript.psi.resolve.filters.ReactFilterProvider
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSResolvableType
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlTag
import com.intellij.util.ThreeState

/**
 * Style name prefixes, read once; each one is turned into a "<prefix>Style" type name in
 * addDeprecatedStyleSheetDotCreateTypes.
 */
private val STYLES = JSXSpecificHandlersFactory.JSXExpectedTypeEvaluator.STYLES.asList()

class ReactFrameworkSpecificHandler : JSFrameworkSpecificHandler {
  override fun findExpectedType(
    element: PsiElement,
    parent: PsiElement?,
    expectedTypeKind: JSExpectedTypeKind
  ): JSType? {
    // Non-JSX dialects never get a React-specific expected type.
    if (!DialectDetector.isJSX(element)) return null

    // An explicit type annotation takes precedence, and the TYPE_CHECKING kind is excluded, so
    // defaultProps inference only fills in for untyped fields in other kinds.
    if (parent is JSField && parent.typeElement == null &&
        expectedTypeKind != JSExpectedTypeKind.TYPE_CHECKING) {
      return this.computeExpectedTypeForReactField(parent)
    }
    else if (parent is JSEmbeddedContent) {
      return this.computeExpectedTypeFromEmbeddedContent(parent)
    }
    else if (parent is JSProperty && expectedTypeKind == JSExpectedTypeKind.EXPECTED) {
      val literalCandidate = parent.parent
      return when (literalCandidate) {
        is JSObjectLiteralExpression -> addDeprecatedStyleSheetDotCreateTypes(parent, literalCandidate)
        else -> null
      }
    }
    return null
  }

  // For each prefix S in STYLES it tries both "__React.SStyle" and "React.SStyle" and keeps only
  // those that resolve. If two prefixes resolve only under React, the result is a union of those
  // two types. If nothing resolves, the result is null.
  private fun addDeprecatedStyleSheetDotCreateTypes(property: JSProperty,
                                                    literal: JSObjectLiteralExpression): JSType? {
    // The search is strict and stops at an execution scope, so a StyleSheet.create call outside
    // the enclosing function is not matched.
    val callExpression = PsiTreeUtil.getParentOfType(literal, JSCallExpression::class.java,
                                                     true, JSExecutionScope::class.java)

    if (isStyleSheetCreate(callExpression)) {
      val source = JSTypeSourceFactory.createTypeSource(property, true)
      val source1 = source

      val styles = ArrayList<JSType>(STYLES.size)
      for (style in STYLES) {
        // style types may live in the legacy __React namespace or in React
        val type = JSNamedTypeFactory.createType("__React.${style}Style", source1, JSContext.INSTANCE)
        val elementOld = type
        addIfResolved(elementOld, styles)

        val type1 = JSNamedTypeFactory.createType("React.${style}Style", source1, JSContext.INSTANCE)
        val elementNew = type1
        addIfResolved(elementNew, styles)
      }
      if (styles.isNotEmpty()) {
        return JSCompositeTypeFactory.createUnionType(source1, styles)
      }
    }
    return null
  }

  // A type is kept only if it is resolvable and has at least one declaration, so names missing
  // from the project's React typings drop out.
  private fun addIfResolved(elementOld: JSType, styles: MutableList<JSType>) {
    if (elementOld is JSResolvableType && elementOld.declarations.isNotEmpty()) {
      styles.add(elementOld)
    }
  }

  // A null call (no enclosing call in scope) gives false; otherwise the callee must be a reference
  // that JSSymbolUtil matches as StyleSheet.create.
  private fun isStyleSheetCreate(call: JSCallExpression?): Boolean {
    if (call != null) {
      val methodExpression = call.methodExpression
      return methodExpression is JSReferenceExpression &&
             JSSymbolUtil.isAccurateReferenceExpressionName(methodExpression, "StyleSheet", "create")
    }
    return false
  }

  // Applies only to a static field named defaultProps in a class whose check returns exactly YES;
  // a MAYBE or NO result gives null. In that case the class's props generic type is returned.
  private fun computeExpectedTypeForReactField(node: JSField): JSType? {
    if (StringUtil.equals(node.name, "defaultProps") && node.jsContext == JSContext.STATIC) {
      val jsClass = JSUtils.getMemberContainingClass(node)

      if (jsClass != null && ReactXmlExtension.isAcceptableClassComponent(jsClass) === ThreeState.YES) {
        val propsType = JSXPropTypesUtil.getClassComponentGenericType(jsClass, false)
        if (propsType != null) {
          return propsType
        }
      }
    }
    return null
  }

  // Works only when two JSEmbeddedContent layers are nested; the outer layer's parent decides
  // between an attribute value and a component tag body.
  private fun computeExpectedTypeFromEmbeddedContent(embeddedContent: JSEmbeddedContent): JSType? {
    val parent = embeddedContent.parent

    if (parent is JSEmbeddedContent) {
      val grandParent = parent.getParent()

      if (grandParent is XmlAttributeValue) {
        val attribute = PsiTreeUtil.getParentOfType(parent, XmlAttribute::class.java)
        if (attribute != null) {
          // An attribute without a descriptor has no known type, so the result is null.
          val descriptor = attribute.descriptor ?: return null
          val type = ReactXmlExtension.getType(descriptor)

          // An optional attribute under strictNullChecks is widened with undefined; for example, a
          // string prop becomes string | undefined.
          return if (!descriptor.isRequired && TypeScriptConfigUtil.strictNullChecks(embeddedContent))
            TypeScriptTypeGuard.wrapWithUndefined(type, null)
          else type
        }
      }
      else if (grandParent is JSXXmlLiteralExpressionImpl &&
               JSXResolveUtil.isComponentName(grandParent.name)) {
        val component = JSXImplementation.getComponent((grandParent as XmlTag))
        val props = component.props
        if (props != null) {
          // Content between a component's tags is typed by its "children" prop signature; a
          // missing props type or a missing children signature gives null.
          val children = props.findPropertySignature("children")
          if (children != null) {
            return children.jsType
          }
        }
      }
    }
    return null
  }
}
