// Stand-in for the host: the Ruby plug-in's maker of Mongoid associations.
package org.jetbrains.plugins.ruby.mongoid.associations;

import org.jetbrains.plugins.ruby.associations.AssociationFactory;

public final class MongoAssociationFactory implements AssociationFactory {
  private static final MongoAssociationFactory INSTANCE = new MongoAssociationFactory();

  public static MongoAssociationFactory getInstance() {
    return INSTANCE;
  }
}
