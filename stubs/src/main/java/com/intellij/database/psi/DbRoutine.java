// Stand-in for the host: a routine of the database tool's PSI.
package com.intellij.database.psi;


public interface DbRoutine extends DbElement, com.intellij.database.model.DasRoutine {
}
