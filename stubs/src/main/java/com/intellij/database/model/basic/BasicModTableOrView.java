// Stand-in for the host: a table or view of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModTableOrView extends BasicTableOrView, BasicModNamedElement {
}
