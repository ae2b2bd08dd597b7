package com.intellij.diagram.rails.associations;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.associations.Association;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;

/**
 * An edge of the associations diagram: from a model class to another, through an association and
 * its reverse, or, with no association, from a class to its superclass.
 */
public class AssociationRelationship {
  private final RClass mySourceClass;
  private final RClass myTargetClass;
  private final Association myAssociation;
  private final Association myReverseAssociation;

  public AssociationRelationship(RClass sourceClass, RClass targetClass, @Nullable Association association,
                                 @Nullable Association reverseAssociation) {
    mySourceClass = sourceClass;
    myTargetClass = targetClass;
    myAssociation = association;
    myReverseAssociation = reverseAssociation;
  }

  public RClass getSourceClass() {
    return mySourceClass;
  }

  public RClass getTargetClass() {
    return myTargetClass;
  }

  @Nullable
  public Association getAssociation() {
    return myAssociation;
  }
}
