package com.intellij.lang.javascript.modules;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A module name found for a file: the path as found (e.g. "./lib/a.ts"), without the file's
 * extension as module name ("./lib/a"), and with it as import path when the extension is forced.
 */
public class JSModuleNameInfoImpl implements JSModuleNameInfo {
  @NotNull private final String myRawPath;
  @NotNull private final VirtualFile myModuleFileOrDirectory;
  @NotNull private final VirtualFile myResolvedFile;
  @NotNull private final String myModuleName;
  private final boolean myForceExtension;
  @NotNull private final PsiElement myPlace;

  /** The place asks for the name; the extensions are tried in the given order, so a longer one (".d.ts") must come before ".ts". */
  public JSModuleNameInfoImpl(@NotNull String rawPath,
                              @NotNull VirtualFile moduleFileOrDirectory,
                              @NotNull VirtualFile resolvedFile,
                              @NotNull PsiElement place,
                              String @NotNull [] extensions,
                              boolean forceExtension) {
    myRawPath = rawPath;
    myModuleFileOrDirectory = moduleFileOrDirectory;
    myResolvedFile = resolvedFile;
    myForceExtension = forceExtension;
    myPlace = place;
    String moduleName = rawPath;
    if (!moduleFileOrDirectory.isDirectory()) {
      for (String extension : extensions) {
        if (!extension.isEmpty() && rawPath.endsWith(extension)) {
          moduleName = rawPath.substring(0, rawPath.length() - extension.length());
          break;
        }
      }
    }
    myModuleName = moduleName;
  }

  @NotNull
  @Override
  public String getModuleName() {
    return myModuleName;
  }

  /** Quoted as the place's code style quotes strings, ready to be written into an import or export. */
  @NotNull
  @Override
  public String getPath() {
    return ES6ImportPsiUtil.wrapWithQuotesFromSettings(myForceExtension ? myRawPath : myModuleName, myPlace);
  }

  /** A name is valid when something is left of it after the extension and any "./" are taken off. */
  @Override
  public boolean isValid() {
    String name = myModuleName;
    while (name.startsWith("./")) name = name.substring(2);
    return !name.isEmpty() && !name.equals(".") && !name.endsWith("/");
  }

  @NotNull
  @Override
  public VirtualFile getModuleFileOrDirectory() {
    return myModuleFileOrDirectory;
  }

  @NotNull
  @Override
  public VirtualFile getResolvedFile() {
    return myResolvedFile;
  }
}
