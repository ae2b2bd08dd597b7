// Stand-in for the host: an inbound application-event channel adapter declared in XML.
package com.intellij.spring.integration.model.xml.event;

import com.intellij.psi.PsiClass;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface InboundChannelAdapter extends DomElement {
  @NotNull GenericAttributeValue<Collection<PsiClass>> getEventTypes();
}
