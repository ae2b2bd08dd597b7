/*
 * Adds the rubysigs signatures of the project's Ruby SDK as an extra project library, but only
 * while the project's root manager reports that the rbs gem is absent.
 */
package com.intellij.lang.ruby.rbs.ruby.project;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

public final class RbsRubysigsLibraryRootProvider extends AdditionalLibraryRootsProvider {

  @Override
  public @NotNull Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    if (RbsRubysigsLibraryRootManager.getInstance(project).isRbsGemPresent()) {
      // disable the provider if rbs gem is installed
      return Collections.emptyList();
    }
    // The SDK is looked up under a read action. With no SDK, or when forSdk finds no rubysigs
    // directory and returns null, which createMaybeSingletonList turns into an empty list, no
    // library is added.
    Sdk sdk = ReadAction.compute(()-> RubySdkUtil.findRubySdk(project));
    return sdk != null
           ? ContainerUtil.createMaybeSingletonList(RbsRubysigsSyntheticLibrary.forSdk(sdk))
           : Collections.emptyList();
  }
}
