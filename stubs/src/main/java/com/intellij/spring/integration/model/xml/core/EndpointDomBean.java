// Stand-in for the host: a Spring Integration endpoint declared in XML.
package com.intellij.spring.integration.model.xml.core;

import com.intellij.spring.model.xml.DomSpringBean;

public interface EndpointDomBean extends DomSpringBean {
}
