// Stand-in for the host: the CDI plug-in's @Inject model element.
package com.intellij.cdi.jam.inject;

import com.intellij.cdi.beans.InjectionPointDescriptor;
import com.intellij.jam.JamElement;
import com.intellij.semantic.SemKey;
import com.intellij.jam.JamService;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface CdiInject extends JamElement {
  SemKey<CdiInject> SEM_KEY = JamService.JAM_ELEMENT_KEY.subKey("CdiInject");

  @NotNull List<InjectionPointDescriptor> getInjectionPoints();
}
