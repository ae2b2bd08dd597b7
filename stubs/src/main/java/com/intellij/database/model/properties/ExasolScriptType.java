// Stand-in for the host: the kind of an Exasol script.
package com.intellij.database.model.properties;

public enum ExasolScriptType {
  ADAPTER
}
