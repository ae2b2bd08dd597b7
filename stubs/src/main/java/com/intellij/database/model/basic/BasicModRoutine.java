// Stand-in for the host: a routine of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModRoutine extends BasicModElement {
}
