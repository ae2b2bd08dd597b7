// Stand-in for the host: the lattice of a data-flow analysis (the join of the predecessors' states and their equality).
package com.intellij.codeInsight.dataflow;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public interface Semilattice<E> {
  E join(ArrayList<E> ins);

  boolean eq(@NotNull E e1, @NotNull E e2);
}
