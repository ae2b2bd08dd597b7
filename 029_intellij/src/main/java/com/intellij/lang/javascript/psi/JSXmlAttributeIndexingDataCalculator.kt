/*
 * Produces indexing data for a JSX attribute whose parent is a JSX tag that
 * JSXResolveUtil.isComponentName accepts. For such an attribute it builds one implicit element
 * named after the attribute, in the namespace "<tagName>.props", marked public, optional and of
 * minor importance. Any other attribute yields null.
 */
package com.intellij.lang.javascript.psi

import com.intellij.lang.javascript.frameworks.jsx.references.JSXResolveUtil
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl

class JSXmlAttributeIndexingDataCalculator : JSElementIndexingDataCalculator<JSXmlAttributeImpl> {
  override fun accepts(indexingDataHolder: JSIndexingDataHolder): Boolean {
    return indexingDataHolder is JSXmlAttributeImpl
  }

  override fun calculate(dataHolder: JSXmlAttributeImpl): JSElementIndexingData? {
    val tag = dataHolder.parent
    // Attributes whose direct parent is not a JSX literal get no indexing data.
    if (tag !is JSXXmlLiteralExpressionImpl) return null
    val tagName = tag.getName()
    if (!JSXResolveUtil.isComponentName(tagName)) return null

    // For example, if `Button` counts as a component name, attribute `title` in `<Button
    // title="x"/>` becomes implicit property `title` under `Button.props`.
    val element: JSImplicitElementImpl = JSImplicitElementImpl.Builder(dataHolder.name, dataHolder)
      .setNamespace(JSQualifiedNameImpl.fromQualifiedName("$tagName.props"))
      .setAccessType(JSAttributeList.AccessType.PUBLIC)
      .setProperties(*arrayOf(JSImplicitElement.Property.MinorImportance))
      .setOptional(true)
      .setType(JSImplicitElement.Type.Property).toImplicitElement()

    // The result always holds exactly this one implicit element.
    val result = JSElementIndexingDataImpl()
    result.addImplicitElement(element)
    return result
  }
}
