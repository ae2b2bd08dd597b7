// Stand-in for the host: an inspection that checks the DOM elements of XML files of one root type.
package com.intellij.util.xml.highlighting;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileElement;
import org.jetbrains.annotations.NotNull;

public abstract class BasicDomElementsInspection<T extends DomElement> extends LocalInspectionTool {
  private final Class<T> myDomClass;

  protected BasicDomElementsInspection(@NotNull Class<T> domClass) {
    myDomClass = domClass;
  }

  public void checkFileElement(DomFileElement<T> domFileElement, DomElementAnnotationHolder holder) {
  }

  protected void checkDomElement(DomElement element, DomElementAnnotationHolder holder, DomHighlightingHelper helper) {
  }
}
