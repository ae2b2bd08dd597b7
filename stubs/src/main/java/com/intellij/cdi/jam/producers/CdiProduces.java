// Stand-in for the host: the CDI plug-in's @Produces model element.
package com.intellij.cdi.jam.producers;

import com.intellij.cdi.beans.InjectionPointDescriptor;
import com.intellij.jam.JamElement;
import com.intellij.jam.JamService;
import com.intellij.semantic.SemKey;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface CdiProduces extends JamElement {
  SemKey<CdiProduces> SEM_KEY = JamService.JAM_ELEMENT_KEY.subKey("CdiProduces");

  @NotNull List<InjectionPointDescriptor> getInjectionPoints();
}
