/*
 * Immutable reference to a Node package that holds exactly one of a reference name or a constant
 * NodePackage. The constructor throws AssertionError unless exactly one of the two is non-null.
 * equals and hashCode cover both fields, so a named ref never equals a constant ref.
 */
package com.intellij.javascript.nodejs.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodePackageRef {
  /**
   * Name the package is referenced by; {@code null} for a constant package.
   */
  private final String myReferenceName;
  /**
   * Constant package; {@code null} for a named reference.
   */
  private final NodePackage myPkg;

  private NodePackageRef(@Nullable String referenceName, @Nullable NodePackage pkg) {
    if (referenceName == null && pkg == null) throw new AssertionError("Both parameters are null");
    if (referenceName != null && pkg != null) throw new AssertionError("Both parameters are not-null");
    myReferenceName = referenceName;
    myPkg = pkg;
  }

  public boolean isConstant() {
    return myPkg != null;
  }

  @Nullable
  public NodePackage resolve() {
    // Only constant refs resolve here; a named ref returns null.
    if (myPkg != null) return myPkg;
    return null;
  }

  @Nullable
  public String getReferenceName() {
    return myReferenceName;
  }

  /** The reference name, or the constant package's path. */
  @NotNull
  public String getIdentifier() {
    // requireNonNull cannot fail here: by the constructor's rule, myPkg is non-null whenever the
    // name is null.
    return myReferenceName != null ? myReferenceName : Objects.requireNonNull(myPkg).getSystemDependentPath();
  }

  @Nullable
  public NodePackage getConstantPackage() {
    return myPkg;
  }

  public @NotNull String getPresentableText() {
    String presentableText = myReferenceName != null ? myReferenceName : Objects.requireNonNull(myPkg).getPresentablePath();
    return presentableText;
  }

  @NotNull
  public static NodePackageRef create(@NotNull String referenceName) {
    NodePackageRef ref = new NodePackageRef(referenceName, null);
    return ref;
  }

  public static NodePackageRef create(@NotNull NodePackage pkg) {
    return new NodePackageRef(null, pkg);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    NodePackageRef ref = (NodePackageRef)o;
    return Objects.equals(myReferenceName, ref.myReferenceName) && Objects.equals(myPkg, ref.myPkg);
  }

  @Override
  public int hashCode() {
    int result = myReferenceName != null ? myReferenceName.hashCode() : 0;
    // Combines the fields with the factor 31; a named ref hashes to name.hashCode() * 31, and a
    // constant ref to its package's hash.
    result = 31 * result + (myPkg != null ? myPkg.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Constant refs print with an "-> " prefix, which tells them apart from named refs in the
    // output.
    return myReferenceName != null ? myReferenceName : "-> " + Objects.requireNonNull(myPkg).toString();
  }
}
