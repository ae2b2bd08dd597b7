// Stand-in for the host: an element of the DOM model built over XML.
package com.intellij.util.xml;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DomElement extends UserDataHolder {
  default @Nullable XmlTag getXmlTag() {
    return null;
  }

  default @Nullable XmlElement getXmlElement() {
    return getXmlTag();
  }

  default @NotNull String getXmlElementName() {
    return "";
  }

  default @Nullable DomElement getParent() {
    return null;
  }

  default boolean isValid() {
    return true;
  }

  default @Nullable Module getModule() {
    return null;
  }

  default @NotNull ElementPresentation getPresentation() {
    return new ElementPresentation() { };
  }

  default void accept(@NotNull DomElementVisitor visitor) {
    visitor.visitDomElement(this);
  }

  /**
   * Visits no children in this stub; IntelliJ's DOM elements pass each child to the visitor.
   */
  default void acceptChildren(@NotNull DomElementVisitor visitor) {
  }

  default @Nullable <T extends DomElement> T getParentOfType(@NotNull Class<T> requiredClass, boolean strict) {
    for (DomElement e = strict ? getParent() : this; e != null; e = e.getParent()) {
      if (requiredClass.isInstance(e)) return requiredClass.cast(e);
    }
    return null;
  }
}
