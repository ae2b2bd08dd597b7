// Stand-in for the host: a Mongoid association (embeds_many, embedded_in, ...).
package org.jetbrains.plugins.ruby.mongoid.associations;

import org.jetbrains.plugins.ruby.associations.Association;

public interface MongoAssociation extends Association {
}
