/*
 * PSI root for a Slim file, built on the platform's PsiFileBase.
 */
package org.jetbrains.plugins.slim.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.psi.FileViewProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.psi.SlimFile;

/**
 * A Slim file.
 */
public class SlimFileImpl extends PsiFileBase implements SlimFile {
  public SlimFileImpl(@NotNull FileViewProvider viewProvider) {
    // The language passed here selects which parser definition PsiFileBase uses to build this
    // file's tree.
    super(viewProvider, SlimLanguage.INSTANCE);
  }
}
