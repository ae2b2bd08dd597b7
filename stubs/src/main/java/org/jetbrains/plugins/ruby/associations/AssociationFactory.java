// Stand-in for the host: the Ruby plug-in's maker of associations of one kind (ActiveRecord, Mongoid).
package org.jetbrains.plugins.ruby.associations;

public interface AssociationFactory {
}
