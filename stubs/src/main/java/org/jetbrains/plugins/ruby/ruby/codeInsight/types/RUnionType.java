// Stand-in for the host: a union of Ruby types.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface RUnionType extends RType {
  @NotNull List<RType> getTypes();
}
