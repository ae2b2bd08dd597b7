// Stand-in for the host: a field of a Mongoid document.
package org.jetbrains.plugins.ruby.mongoid;

public interface MongoField {
  String getName();
}
