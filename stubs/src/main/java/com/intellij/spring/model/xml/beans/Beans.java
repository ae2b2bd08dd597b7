// Stand-in for the host: the <beans> root of a Spring XML file.
package com.intellij.spring.model.xml.beans;

import com.intellij.util.xml.DomElement;

public interface Beans extends DomElement {
}
