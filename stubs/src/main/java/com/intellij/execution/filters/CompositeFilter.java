// Stand-in for the host: several console filters applied as one.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CompositeFilter implements Filter {
  private final List<Filter> myFilters = new ArrayList<>();

  public CompositeFilter(@NotNull Project project) {
  }

  public void addFilter(@NotNull Filter filter) {
    myFilters.add(filter);
  }

  public @NotNull List<Filter> getFilters() {
    return myFilters;
  }

  public boolean isEmpty() {
    return myFilters.isEmpty();
  }

  /** The result of the first filter, in the order added, that finds something in the line. */
  @Override
  public @Nullable Result applyFilter(@NotNull String line, int entireLength) {
    for (Filter filter : myFilters) {
      Result result = filter.applyFilter(line, entireLength);
      if (result != null) return result;
    }
    return null;
  }
}
