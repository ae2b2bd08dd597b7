/*
 * Tells IDE path-macro handling to recurse into exactly one attribute: the value of the option
 * named cmdLineParams inside the component named AjcSettings.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.openapi.application.PathMacroFilter;

import org.jdom.Attribute;
import org.jdom.Element;

public class AjcConfigurationMacroFilter extends PathMacroFilter {
  public boolean recursePathMacros(Attribute attribute) {
    if ("value".equals(attribute.getName())) {
      Element option = attribute.getParent();
      if (matches(option, "option", "cmdLineParams")) {
        Element component = option.getParentElement();
        if (matches(component, "component", "AjcSettings")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Null-safe, because a detached attribute or element has no parent. It matches the element's tag
   * and its name attribute together.
   */
  private static boolean matches(Element element, String tag, String attribute) {
    return element != null && tag.equals(element.getName()) &&
           attribute.equals(element.getAttributeValue("name"));
  }
}
