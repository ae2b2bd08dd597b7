// Stand-in for the host: a database or schema of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModNamespace extends BasicNamespace, BasicModNamedElement {
}
