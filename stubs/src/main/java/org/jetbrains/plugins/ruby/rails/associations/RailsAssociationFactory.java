// Stand-in for the host: the Ruby plug-in's maker of ActiveRecord associations.
package org.jetbrains.plugins.ruby.rails.associations;

import org.jetbrains.plugins.ruby.associations.AssociationFactory;

public final class RailsAssociationFactory implements AssociationFactory {
  private static final RailsAssociationFactory INSTANCE = new RailsAssociationFactory();

  public static RailsAssociationFactory getInstance() {
    return INSTANCE;
  }
}
