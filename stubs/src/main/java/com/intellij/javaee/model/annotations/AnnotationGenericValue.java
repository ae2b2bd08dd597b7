// Stand-in for the host: a value of an annotation attribute.
package com.intellij.javaee.model.annotations;

import com.intellij.util.xml.GenericValue;

public interface AnnotationGenericValue<T> extends GenericValue<T> {
}
