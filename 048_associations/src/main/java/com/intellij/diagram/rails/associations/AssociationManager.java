package com.intellij.diagram.rails.associations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

import java.util.Collection;
import java.util.List;

/**
 * The data of a module's Rails model associations diagram: the model classes, their properties and
 * the associations between them.
 */
public abstract class AssociationManager {
  @NotNull
  public abstract Collection<RClass> getModelClasses();

  public abstract List<AssociationProperty> getProperties(RClass rClass);

  public abstract List<AssociationRelationship> getRelationships(RClass source, RClass target);

  public abstract void refresh();
}
