// Stand-in for the host: describes model objects of a DBMS for the UI.
package com.intellij.database.model;

public interface DescriptionService {
}
