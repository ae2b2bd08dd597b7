// Stand-in for the host: the Spring Web Flow plug-in's reference to a parent state.
package com.intellij.spring.webflow.model.converters;

import com.intellij.psi.PsiReference;
import com.intellij.spring.webflow.model.xml.Identified;
import org.jetbrains.annotations.Nullable;

public interface ParentStateReference extends PsiReference {
  @Nullable Identified getIdentified();
}
