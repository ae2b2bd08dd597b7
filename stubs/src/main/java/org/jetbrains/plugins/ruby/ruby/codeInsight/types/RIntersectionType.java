// Stand-in for the host: an intersection of Ruby types.
package org.jetbrains.plugins.ruby.ruby.codeInsight.types;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface RIntersectionType extends RType {
  @NotNull List<RType> getTypes();
}
