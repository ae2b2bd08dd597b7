// Stand-in for the host: the Spring Web Flow plug-in's DOM of a flow's <OnRender> element.
package com.intellij.spring.webflow.model.xml;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiType;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface OnRender extends DomElement {
}
