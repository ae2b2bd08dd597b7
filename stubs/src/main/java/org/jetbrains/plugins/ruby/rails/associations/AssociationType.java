// Stand-in for the host: the kinds of Rails and Mongoid associations.
package org.jetbrains.plugins.ruby.rails.associations;

public enum AssociationType {
  HAS_MANY, HAS_ONE, BELONGS_TO, HAS_AND_BELONGS_TO_MANY, EMBEDS_ONE, EMBEDS_MANY, EMBEDDED_IN
}
