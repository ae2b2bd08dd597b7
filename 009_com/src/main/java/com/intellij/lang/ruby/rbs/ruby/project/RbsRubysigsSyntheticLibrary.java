/*
 * Represents one Ruby SDK's rubysigs directory as a synthetic library whose source roots are that
 * directory's immediate subdirectories. It also carries the RBS and Ruby versions read from the
 * .rbs-version and .ruby-version files in that directory. forSdk is the only way to build one: it
 * resolves the directory through the virtual file system and reads both version files. Equality
 * and hashing use the root list alone, so two instances over the same subdirectories are equal
 * even when their SDK names or versions differ.
 */
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

final class RbsRubysigsSyntheticLibrary extends SyntheticLibrary implements ItemPresentation {

  private static final Logger LOGGER = Logger.getInstance(RbsRubysigsSyntheticLibrary.class);

  private final String mySdkName;

  private final List<VirtualFile> myRoots;

  private final @Nullable String myUsedRbsVersion;
  private final @Nullable String myUsedRubyVersion;

  private RbsRubysigsSyntheticLibrary(@NotNull String sdkName,
                                      @NotNull List<VirtualFile> roots,
                                      @Nullable String usedRbsVersion,
                                      @Nullable String usedRubyVersion) {
    // The id joins a fixed prefix, the SDK name and, when known, the RBS version; for SDK name "x"
    // and version "v" it is "RbsRubysigsLib::x v".
    super("RbsRubysigsLib::" + sdkName +
          (usedRbsVersion == null ? "" : " " + usedRbsVersion),
          null);
    mySdkName = sdkName;
    // The roots are copied so that a later change to the caller's list cannot alter the roots that
    // equals and hashCode depend on.
    myRoots = List.copyOf(roots);
    myUsedRbsVersion = usedRbsVersion;
    myUsedRubyVersion = usedRubyVersion;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RbsRubysigsSyntheticLibrary library = (RbsRubysigsSyntheticLibrary)o;
    return myRoots.equals(library.myRoots);
  }

  @NotNull
  @Override
  public Icon getIcon(boolean unused) {
    return RbsIcons.RBS_LIBRARY_ICON;
  }

  @NotNull
  @Override
  public String getPresentableText() {
    // The version-qualified name is used when .rbs-version was read; otherwise the name carries
    // only the SDK name.
    if (myUsedRbsVersion != null) {
      return RbsBundle.message("rbs.rubysigs.name.with.version", myUsedRbsVersion, mySdkName);
    }
    else {
      return RbsBundle.message("rbs.rubysigs.name", mySdkName);
    }
  }

  @Override
  public @NotNull Collection<VirtualFile> getSourceRoots() {
    return myRoots;
  }

  @Nullable
  public String getUsedRbsVersion() {
    return myUsedRbsVersion;
  }

  public @Nullable String getUsedRubyVersion() {
    return myUsedRubyVersion;
  }

  @Override
  public int hashCode() {
    return myRoots.hashCode();
  }

  @Nullable
  static RbsRubysigsSyntheticLibrary forSdk(@NotNull Sdk sdk) {
    VirtualFile root = VirtualFileManager.getInstance().findFileByNioPath(RubySdkUtil.getRubysigsDir(sdk));
    // A missing rubysigs directory yields no library at all rather than an empty one.
    if (root == null) {
      return null;
    }

    // Only directories directly under the root become source roots, so plain files such as the two
    // version files are left out.
    List<VirtualFile> roots = ContainerUtil.filter(root.getChildren(), VirtualFile::isDirectory);
    String usedRbsVersion = readFile(root, ".rbs-version");
    String usedRubyVersion = readFile(root, ".ruby-version");

    return new RbsRubysigsSyntheticLibrary(sdk.getName(), roots, usedRbsVersion, usedRubyVersion);
  }

  private static @Nullable String readFile(@NotNull VirtualFile root, @NotNull String fileName) {
    try {
      VirtualFile file = root.findChild(fileName);
      if (file == null) {
        return null;
      }
      else {
        // UTF-8 is applied only when the file has no charset yet, so a charset that is already set
        // is kept.
        if (!file.isCharsetSet()) {
          file.setCharset(StandardCharsets.UTF_8);
        }
        // Surrounding whitespace, such as a trailing newline, is trimmed so the version fits
        // cleanly into names and banner text.
        return VfsUtilCore.loadText(file).trim();
      }
    }
    catch (IOException e) {
      // A read failure is logged at debug level and then treated like an absent file.
      LOGGER.debug(e);
      return null;
    }
  }
}
