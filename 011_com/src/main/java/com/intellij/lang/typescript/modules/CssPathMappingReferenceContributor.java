/*
 * Offers path-mapping references for stylesheet contexts: the reference set built for a mapped
 * path gets a completion filter that lets through stylesheet files, images, SVG and font files, so
 * completion inside CSS-like references lists only those kinds of targets.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.lang.javascript.config.JSConfig;
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingReferenceContributor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.css.impl.util.CssReferenceProvider;
import com.intellij.psi.css.resolve.StylesheetFileReferenceSet;

import org.jetbrains.annotations.NotNull;

public class CssPathMappingReferenceContributor extends JSPathMappingReferenceContributor {

  @Override
  @NotNull
  protected JSMappingReferenceSet createReferenceSet(@NotNull JSConfig config,
                                                     @NotNull String unquotedRefText,
                                                     @NotNull PsiElement host,
                                                     int offset) {

    // The config is not consulted here; the only customization over the plain reference set is the
    // completion filter derived from the host.
    return new JSMappingReferenceSet(unquotedRefText, host, offset, null, null, createCompletionFilter(host));
  }

  @NotNull
  public static Condition<PsiFileSystemItem> createCompletionFilter(@NotNull PsiElement element) {
    // An item is offered if any one of four filters accepts it, checked in order with
    // short-circuit: a stylesheet filter with no extra file types, the same filter with the image
    // file types, then the SVG and font filters. The filters are rebuilt on each call, so the
    // returned condition keeps no state of its own beyond the captured element.
    return (final PsiFileSystemItem pfsi) -> {
      return new StylesheetFileReferenceSet.StylesheetFileTypeCompletionFilter(element, new FileType[0]).value(pfsi) ||
             new StylesheetFileReferenceSet.StylesheetFileTypeCompletionFilter(element, CssReferenceProvider.IMAGE_FILE_TYPES).value(pfsi) ||
             StylesheetFileReferenceSet.SVG_COMPLETION_FILTER.value(pfsi) ||
             StylesheetFileReferenceSet.FONT_COMPLETION_FILTER.value(pfsi);
    };
  }
}
