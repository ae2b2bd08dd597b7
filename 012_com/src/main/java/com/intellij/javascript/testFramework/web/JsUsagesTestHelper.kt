/*
 * Tunes the shared usages test helper for JavaScript: usages that the JavaScript listener classes
 * as dynamic are filtered out, XML tags print by name, and attributes print their full text.
 */
package com.intellij.javascript.testFramework.web

import com.intellij.lang.javascript.findUsages.JSUsageViewElementsListener
import com.intellij.openapi.util.ProperTextRange
import com.intellij.polySymbols.testFramework.UsagesTestHelper
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlTag
import com.intellij.usageView.UsageInfo

object JsUsagesTestHelper : UsagesTestHelper {
  /**
   * Returning false drops the usage; the target element is not consulted.
   */
  override fun filter(usageInfo: UsageInfo, target: PsiElement): Boolean {
    return !JSUsageViewElementsListener.isJavaScriptDynamicUsage(usageInfo)
  }

  override fun getElementText(element: PsiElement, rangeInElement: ProperTextRange?): String {
    return when (element) {
      is XmlTag -> element.name
      is XmlAttribute -> element.text
      else -> super.getElementText(element, rangeInElement)
    }
  }
}
