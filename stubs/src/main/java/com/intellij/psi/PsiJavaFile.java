// Stand-in for the host: a Java source file.
package com.intellij.psi;

public interface PsiJavaFile extends PsiFile {

  default PsiClass @org.jetbrains.annotations.NotNull [] getClasses() {
    return PsiClass.EMPTY_ARRAY;
  }

  default @org.jetbrains.annotations.Nullable PsiPackageStatement getPackageStatement() {
    return null;
  }

  default @org.jetbrains.annotations.NotNull String getPackageName() {
    return "";
  }

  /**
   * Ignores the name; IntelliJ rewrites the package statement.
   */
  default void setPackageName(String packageName) throws com.intellij.util.IncorrectOperationException {
  }

  default @org.jetbrains.annotations.Nullable PsiImportList getImportList() {
    return null;
  }

  default boolean importClass(PsiClass aClass) {
    return false;
  }

  default String @org.jetbrains.annotations.NotNull [] getImplicitlyImportedPackages() {
    return new String[0];
  }

  default PsiJavaCodeReferenceElement @org.jetbrains.annotations.NotNull [] getImplicitlyImportedPackageReferences() {
    return PsiJavaCodeReferenceElement.EMPTY_ARRAY;
  }

  default @org.jetbrains.annotations.NotNull com.intellij.pom.java.LanguageLevel getLanguageLevel() {
    // Fixed in this stub; IntelliJ takes the level from the file's module or project settings.
    return com.intellij.pom.java.LanguageLevel.JDK_17;
  }

  default @org.jetbrains.annotations.Nullable PsiJavaModule getModuleDeclaration() {
    return null;
  }

  default PsiClass @org.jetbrains.annotations.NotNull [] getSingleClassImports(boolean checkIncludes) {
    return PsiClass.EMPTY_ARRAY;
  }

  default PsiElement @org.jetbrains.annotations.NotNull [] getOnDemandImports(boolean includeImplicit, boolean checkIncludes) {
    return PsiElement.EMPTY_ARRAY;
  }

  default @org.jetbrains.annotations.Nullable PsiJavaCodeReferenceElement findImportReferenceTo(PsiClass aClass) {
    return null;
  }
}
