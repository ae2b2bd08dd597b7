// Stand-in for the host: a model object that carries the database's own object id.
package com.intellij.database.model.basic;

public interface BasicIdentifiedElement extends BasicElement {
  long getObjectId();
}
