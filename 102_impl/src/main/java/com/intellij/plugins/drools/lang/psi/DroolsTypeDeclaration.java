/*
 * Type declaration node: its type name is required, annotations and fields come as non-null lists,
 * and the supertype and traitable part may each be null.
 */
package com.intellij.plugins.drools.lang.psi;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DroolsTypeDeclaration extends DroolsPsiCompositeElement {
  @NotNull List<DroolsAnnotation> getAnnotationList();

  @NotNull List<DroolsField> getFieldList();

  @Nullable DroolsSuperType getSuperType();

  @Nullable DroolsTraitable getTraitable();

  @NotNull DroolsTypeName getTypeName();
}
