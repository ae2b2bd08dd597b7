// Stand-in for the host: the base of inspections of Spring XML files.
package com.intellij.spring.model.highlighting.dom;

import com.intellij.spring.model.xml.beans.Beans;
import com.intellij.util.xml.highlighting.BasicDomElementsInspection;

public abstract class SpringBeanInspectionBase extends BasicDomElementsInspection<Beans> {
  protected SpringBeanInspectionBase() {
    super(Beans.class);
  }
}
