// Stand-in for the host: a table of a database model.
package com.intellij.database.model;

public interface DasTable extends DasObject {
  String getName();
}
