// Stand-in for the host: a package of the database tool's PSI.
package com.intellij.database.psi;


public interface DbPackage extends DbElement {
}
