// Stand-in for the host: the children of one kind of a model object.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicElement;

public interface Family<E extends BasicElement> extends Iterable<E> {
}
