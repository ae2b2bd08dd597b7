// Stand-in for the host: the Ruby plug-in's association of a model class (has_many :posts, belongs_to :blog, ...).
package org.jetbrains.plugins.ruby.associations;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.associations.AssociationType;

public interface Association {
  String getName();

  @Nullable AssociationType getType();

  @Nullable AssociationFactory getFactory();

  @Nullable AssociatedItem getItem();

  @Nullable AssociatedItem getResolvedItem();

  default @Nullable AssociatedItem getThroughModel() {
    return null;
  }

  default @Nullable String getAs() {
    return null;
  }

  default boolean isPolymorphic() {
    return false;
  }
}
