/*
 * Checks how AspectJ files and inter-type annotations are shown. It covers which icon the icon
 * provider picks and that the navigation bar leaves AspectJ files and other elements as they are.
 * It also checks that the AspectJ live-template context matches AspectJ files but not Java files.
 */
package com.intellij.lang.aspectj.psi.presentation;

import com.intellij.icons.AllIcons;
import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.lang.aspectj.AspectJIconProvider;
import com.intellij.lang.aspectj.AspectJTemplateContextType;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.psi.PsiInterTypeAnnotation;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.PlatformIcons;
import icons.AspectjIcons;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Icons, navigation bar and live-template context of AspectJ files. */
class AspectJIconsAndNavBarTest {
  /**
   * A null name gives a file with no virtual file; otherwise the file sits at "/lib/" plus the
   * name.
   */
  private static PsiAspectJFile ajFile(String name, List<PsiAspect> aspects) {
    VirtualFile virtualFile = name == null ? null : new VirtualFile() {
      @Override public String getName() { return name; }
      @Override public String getPath() { return "/lib/" + name; }
    };
    return new PsiAspectJFile() {
      @Override public List<PsiAspect> getAspects() { return aspects; }
      @Override public VirtualFile getVirtualFile() { return virtualFile; }
      @Override public FileType getFileType() { return AspectJFileType.INSTANCE; }
    };
  }

  @Test
  void iconsTellAspectJFilesAndInterTypeAnnotations() {
    AspectJIconProvider provider = new AspectJIconProvider();
    // Without a virtual file, the plain AspectJ file-type icon is used.
    assertSame(AllIcons.FileTypes.Aspectj, provider.getIcon(ajFile(null, List.of()), 0));
    // A file at /lib/Tracing.aj is not in source content, so it gets the outside-source icon.
    assertSame(AspectjIcons.AspectjOutsideSource, provider.getIcon(ajFile("Tracing.aj", List.of()), 0), "not in source content");
    assertSame(PlatformIcons.ANNOTATION_TYPE_ICON, provider.getIcon(new PsiInterTypeAnnotation() { }, 0));
    // Null for unrelated elements, which under the icon provider contract leaves the choice to
    // other providers.
    assertNull(provider.getIcon(new PsiElement() { }, 0));
  }

  @Test
  void navBarKeepsFilesOutsideSourcesAndOtherElements() {
    AspectJNavBarModelExtension extension = new AspectJNavBarModelExtension();
    PsiAspectJFile file = ajFile("Tracing.aj", List.of(new PsiAspect() { }));
    // Even with an aspect inside, the file itself comes back instead of the aspect.
    assertSame(file, extension.adjustElement(file));
    PsiElement other = new PsiElement() { };
    assertSame(other, extension.adjustElement(other));
  }

  @Test
  void templatesApplyInAspectJFilesOnly() {
    AspectJTemplateContextType context = new AspectJTemplateContextType();
    assertEquals("ASPECTJ", context.getContextId());
    // The check is made at offset 0 on both files; only the file type differs between them.
    assertTrue(context.isInContext(ajFile("Tracing.aj", List.of()), 0));
    assertFalse(context.isInContext(new PsiFile() {
      @Override public FileType getFileType() { return StdFileTypes.JAVA; }
    }, 0));
  }
}
