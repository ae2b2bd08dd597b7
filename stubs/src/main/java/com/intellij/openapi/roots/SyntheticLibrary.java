// Stand-in for the host: a library a plug-in adds to a project without an order entry.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class SyntheticLibrary {
  private final String myComparisonId;

  protected SyntheticLibrary(@Nullable String comparisonId, @Nullable ExcludeFileCondition excludeCondition) {
    myComparisonId = comparisonId;
  }

  protected SyntheticLibrary() {
    this(null, null);
  }

  public abstract @NotNull Collection<VirtualFile> getSourceRoots();

  /** Every root of the library: here its source roots. */
  public @NotNull Collection<VirtualFile> getAllRoots() {
    return getSourceRoots();
  }

  /** The library's compiled roots: none by default. */
  public @NotNull Collection<VirtualFile> getBinaryRoots() {
    return java.util.List.of();
  }

  /** Roots under the source roots that the library leaves out: none by default. */
  public @NotNull java.util.Set<VirtualFile> getExcludedRoots() {
    return java.util.Set.of();
  }

  /** Files under the roots that the library leaves out; none by default. */
  public @Nullable com.intellij.openapi.util.Condition<VirtualFile> getExcludeFileCondition() {
    return null;
  }

  @Override
  public abstract boolean equals(Object o);

  @Override
  public abstract int hashCode();

  @FunctionalInterface
  public interface ExcludeFileCondition {
    boolean shouldExclude(boolean isDir, @NotNull String filename);
  }

  /** A library of the given source roots; equal to another such library of the same roots. */
  public static @NotNull SyntheticLibrary newImmutableLibrary(@NotNull Collection<VirtualFile> sourceRoots) {
    java.util.List<VirtualFile> roots = java.util.List.copyOf(sourceRoots);
    return new SyntheticLibrary() {
      @Override
      public @NotNull Collection<VirtualFile> getSourceRoots() {
        return roots;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof SyntheticLibrary && o.getClass() == getClass() && roots.equals(((SyntheticLibrary)o).getSourceRoots());
      }

      @Override
      public int hashCode() {
        return roots.hashCode();
      }
    };
  }

  /** A library of the given source roots without the excluded roots and the files the condition excludes. */
  public static @NotNull SyntheticLibrary newImmutableLibrary(@NotNull Collection<VirtualFile> sourceRoots,
                                                            @NotNull java.util.Set<VirtualFile> excludedRoots,
                                                            @Nullable com.intellij.openapi.util.Condition<VirtualFile> excludeCondition) {
    java.util.List<VirtualFile> roots = java.util.List.copyOf(sourceRoots);
    java.util.Set<VirtualFile> excluded = java.util.Set.copyOf(excludedRoots);
    return new SyntheticLibrary() {
      @Override
      public @NotNull Collection<VirtualFile> getSourceRoots() {
        return roots;
      }

      @Override
      public @NotNull java.util.Set<VirtualFile> getExcludedRoots() {
        return excluded;
      }

      @Override
      public @Nullable com.intellij.openapi.util.Condition<VirtualFile> getExcludeFileCondition() {
        return excludeCondition;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof SyntheticLibrary && o.getClass() == getClass() && roots.equals(((SyntheticLibrary)o).getSourceRoots()) &&
               excluded.equals(((SyntheticLibrary)o).getExcludedRoots());
      }

      @Override
      public int hashCode() {
        return roots.hashCode();
      }
    };
  }

  /** A library named by the comparison id, of the given source and binary roots, without the excluded roots and files. */
  public static @NotNull SyntheticLibrary newImmutableLibrary(@Nullable String comparisonId,
                                                            @NotNull Collection<VirtualFile> sourceRoots,
                                                            @NotNull Collection<VirtualFile> binaryRoots,
                                                            @NotNull java.util.Set<VirtualFile> excludedRoots,
                                                            @Nullable ExcludeFileCondition excludeCondition) {
    java.util.List<VirtualFile> roots = java.util.List.copyOf(sourceRoots);
    java.util.List<VirtualFile> binaries = java.util.List.copyOf(binaryRoots);
    java.util.Set<VirtualFile> excluded = java.util.Set.copyOf(excludedRoots);
    return new SyntheticLibrary(comparisonId, excludeCondition) {
      @Override
      public @NotNull Collection<VirtualFile> getSourceRoots() {
        return roots;
      }

      @Override
      public @NotNull Collection<VirtualFile> getBinaryRoots() {
        return binaries;
      }

      @Override
      public @NotNull java.util.Set<VirtualFile> getExcludedRoots() {
        return excluded;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof SyntheticLibrary && o.getClass() == getClass() && roots.equals(((SyntheticLibrary)o).getSourceRoots()) &&
               binaries.equals(((SyntheticLibrary)o).getBinaryRoots()) && excluded.equals(((SyntheticLibrary)o).getExcludedRoots());
      }

      @Override
      public int hashCode() {
        return roots.hashCode();
      }
    };
  }

  public boolean contains(@NotNull VirtualFile file) {
    for (VirtualFile root : getSourceRoots()) {
      if (com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, file, false)) return true;
    }
    return false;
  }
}
