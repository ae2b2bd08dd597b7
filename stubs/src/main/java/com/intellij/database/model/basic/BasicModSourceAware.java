// Stand-in for the host: an object of a modifiable database model defined by source text.
package com.intellij.database.model.basic;

public interface BasicModSourceAware extends BasicSourceAware, BasicModElement {
}
