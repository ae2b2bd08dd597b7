// Stand-in for the host: a kind of Java EE facet.
package com.intellij.javaee.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetTypeId;
import com.intellij.openapi.module.Module;
import com.intellij.packaging.artifacts.ArtifactType;

public abstract class JavaeeFacetType<F extends Facet, C> {
  public abstract FacetTypeId<F> getId();

  public abstract F createFacet(Module module, String name, C configuration, Facet underlyingFacet);

  public abstract C createDefaultConfiguration();

  public abstract ArtifactType getExplodedArtifactType();

  public abstract ArtifactType getArchiveArtifactType();

  public abstract String getDefaultUriForDirectory();

  public abstract String getDefaultUriForJar();
}
