// Stand-in for the host: the Spring Boot plug-in's extension that adds file sets to a Boot file set.
package com.intellij.spring.boot.model;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.spring.facet.SpringFileSet;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface SpringBootModelExtender {
  ExtensionPointName<SpringBootModelExtender> EP_NAME = ExtensionPointName.create("com.intellij.spring.boot.modelExtender");

  @NotNull List<SpringFileSet> getAdditionalFileSets(SpringFileSet springBootFileSet);
}
