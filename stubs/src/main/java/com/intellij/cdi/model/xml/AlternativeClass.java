// Stand-in for the host: the CDI plug-in's DOM of an alternative class of beans.xml.
package com.intellij.cdi.model.xml;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.GenericDomValue;

public interface AlternativeClass extends GenericDomValue<PsiClass> {
}
