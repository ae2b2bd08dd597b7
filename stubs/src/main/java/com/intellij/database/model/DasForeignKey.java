// Stand-in for the host: a foreign key of a table.
package com.intellij.database.model;


public interface DasForeignKey extends DasObject {
  enum RuleAction { CASCADE, NO_ACTION, RESTRICT, SET_DEFAULT, SET_NULL }

  enum Deferrability { INITIALLY_DEFERRED, INITIALLY_IMMEDIATE, NOT_DEFERRABLE }
}
