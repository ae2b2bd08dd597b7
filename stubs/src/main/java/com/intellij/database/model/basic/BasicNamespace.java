// Stand-in for the host: a database or schema of a database model.
package com.intellij.database.model.basic;

public interface BasicNamespace extends BasicElement {
}
