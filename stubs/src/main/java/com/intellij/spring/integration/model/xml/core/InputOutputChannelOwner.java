// Stand-in for the host: a Spring Integration XML element with input and output channels.
package com.intellij.spring.integration.model.xml.core;

import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import org.jetbrains.annotations.NotNull;

public interface InputOutputChannelOwner extends DomElement {
  @NotNull GenericAttributeValue<SpringBeanPointer> getInputChannel();
}
