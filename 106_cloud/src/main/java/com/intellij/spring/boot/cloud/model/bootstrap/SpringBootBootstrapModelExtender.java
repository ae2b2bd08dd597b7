/*
 * Builds a companion bootstrap file set for a Spring Boot file set when the module has Spring
 * Cloud Commons. The new set is registered with the facet configuration as autodetected and filled
 * first with the files of the classes listed under the bootstrap configuration SPI key, in sorted
 * order. It then receives the files from every registered config file contributor, and the Boot
 * file set is made to depend on it. The returned single-element list carries the new set, and
 * without Spring Cloud Commons the list is empty.
 */
package com.intellij.spring.boot.cloud.model.bootstrap;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.spring.boot.cloud.library.SpringCloudLibraryUtil;
import com.intellij.spring.boot.model.SpringBootModelConfigFileContributor;
import com.intellij.spring.boot.model.SpringBootModelExtender;
import com.intellij.spring.boot.model.autoconfigure.SpringOrderClassSorter;
import com.intellij.spring.facet.SpringFacet;
import com.intellij.spring.facet.SpringFacetConfiguration;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.spring.spi.SpringSpiManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class SpringBootBootstrapModelExtender implements SpringBootModelExtender {

  @NotNull
  @Override
  public List<SpringFileSet> getAdditionalFileSets(SpringFileSet springBootFileSet) {
    SpringFacet facet = springBootFileSet.getFacet();
    Module module = facet.getModule();
    if (!SpringCloudLibraryUtil.hasSpringCloudCommons(module)) {
      return Collections.emptyList();
    }

    // The SPI list may name a class more than once, and the LinkedHashSet below keeps each first
    // occurrence in list order, turning [A, B, A] into [A, B] before SpringOrderClassSorter orders
    // them.
    List<PsiClass>
      bootstrapConfigs =
      SpringSpiManager.getInstance(module)
        .getClassesListValue(false, "org.springframework.cloud.bootstrap.BootstrapConfiguration");

    //maintain order
    SpringOrderClassSorter sorter = new SpringOrderClassSorter(new ArrayList<>(new LinkedHashSet<>(bootstrapConfigs)));
    SpringFileSet bootstrapFileSet = new SpringBootBootstrapFileSet(springBootFileSet, facet);
    ((SpringFacetConfiguration)facet.getConfiguration()).registerAutodetectedFileSet(bootstrapFileSet);

    // Each sorted configuration class adds the virtual file it is declared in.
    sorter.getSortedConfigs().forEach(c -> bootstrapFileSet.addFile(c.getContainingFile().getVirtualFile()));

    for (SpringBootModelConfigFileContributor contributor : SpringBootModelConfigFileContributor.EP_NAME.getExtensions()) {
      // Contributors receive the bootstrap set itself, so the files they return can depend on its
      // id and settings.
      for (VirtualFile file : contributor.getConfigurationFiles(module, bootstrapFileSet, false)) {
        bootstrapFileSet.addFile(file);
      }
    }

    // The inspection relies on this dependency when it looks for main contexts that include the
    // bootstrap set.
    springBootFileSet.addDependency(bootstrapFileSet);

    return ContainerUtil.newSmartList(bootstrapFileSet);
  }

}
