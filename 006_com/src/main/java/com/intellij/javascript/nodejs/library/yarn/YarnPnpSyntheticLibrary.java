/*
 * Presents the source roots of one Yarn PnP file as an IDE synthetic library, shown as a Yarn item
 * with the PnP file's library name. Equality and hashing depend only on the underlying PnP file
 * and the ordered list of roots. Two instances built separately from the same data therefore
 * compare equal.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.google.common.collect.ImmutableList;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpSyntheticLibrary extends SyntheticLibrary implements ItemPresentation {
  private final YarnPnpFile myFile;
  private final List<VirtualFile> mySourceRoots;

  YarnPnpSyntheticLibrary(@NotNull YarnPnpFile file, @NotNull List<VirtualFile> sourceRoots) {
    myFile = file;
    // The roots are copied into an immutable list, so later changes to the caller's list do not
    // affect equality or hashing.
    mySourceRoots = ImmutableList.copyOf(sourceRoots);
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getSourceRoots() {
    return mySourceRoots;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    YarnPnpSyntheticLibrary that = (YarnPnpSyntheticLibrary)o;

    if (!myFile.getPnpFile().equals(that.myFile.getPnpFile())) {
      return false;
    }

    // List equality is order-sensitive, so the same roots in a different order count as a
    // different library.
    if (!mySourceRoots.equals(that.getSourceRoots())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFile.getPnpFile(), mySourceRoots);
  }

  @Nullable
  @Override
  public String getPresentableText() {
    // May be null when the PnP file has no library name.
    return myFile.getLibraryName();
  }

  @Override
  public @Nullable String getLocationString() {
    return "Yarn";
  }

  @Override
  public @Nullable Icon getIcon(boolean unused) {
    return JavaScriptLanguageIcons.Nodejs.Yarn;
  }
}
