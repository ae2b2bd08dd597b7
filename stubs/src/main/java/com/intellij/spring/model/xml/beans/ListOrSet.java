// Stand-in for the host: a <list> or <set> of a Spring property.
package com.intellij.spring.model.xml.beans;

import com.intellij.util.xml.DomElement;

public interface ListOrSet extends DomElement {
}
