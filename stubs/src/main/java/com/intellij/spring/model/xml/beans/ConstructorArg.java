// Stand-in for the host: a <constructor-arg> of a Spring bean.
package com.intellij.spring.model.xml.beans;

import com.intellij.util.xml.DomElement;

public interface ConstructorArg extends DomElement {
}
