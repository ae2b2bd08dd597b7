// Stand-in for the host: a namespace (database or schema) of a database model.
package com.intellij.database.model;


public interface DasNamespace extends DasObject {
}
