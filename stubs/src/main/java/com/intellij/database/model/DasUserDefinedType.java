// Stand-in for the host: a user-defined type of a database model.
package com.intellij.database.model;


public interface DasUserDefinedType extends DasObject {
}
