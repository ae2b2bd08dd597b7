// Stand-in for the host: a synonym (alias of another object) in a database model.
package com.intellij.database.model;

public interface DasSynonym extends DasObject {
}
