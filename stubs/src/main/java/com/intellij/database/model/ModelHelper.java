// Stand-in for the host: DBMS-specific helpers of a database model.
package com.intellij.database.model;


public interface ModelHelper {
}
