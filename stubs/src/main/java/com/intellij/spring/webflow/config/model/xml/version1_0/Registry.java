// Stand-in for the host: the Spring Web Flow plug-in's DOM of a 1.0 <registry> bean.
package com.intellij.spring.webflow.config.model.xml.version1_0;

import com.intellij.spring.model.xml.DomSpringBean;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface Registry extends DomSpringBean {
  @NotNull List<Location> getLocations();
}
