/*
 * Chooses the icon shown for AspectJ files and for inter-type annotations, and returns null for
 * any other element. For a file, getIcon first checks that a virtual file exists and that it lies
 * in an AspectJ source root, then borrows the icon of one of the file's aspects through
 * getIconByAspects. The excluded-from-compilation marker is layered over that borrowed icon when
 * the compiler excludes the file.
 */
package com.intellij.lang.aspectj;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IconProvider;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiAspectJFile;
import com.intellij.lang.aspectj.psi.PsiInterTypeAnnotation;
import com.intellij.lang.aspectj.util.FileIndexUtil;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.LayeredIcon;
import com.intellij.util.PlatformIcons;

import icons.AspectjIcons;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides icons for AspectJ files
 */
public class AspectJIconProvider extends IconProvider {

	@Override
	public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
		if (element instanceof PsiAspectJFile) {
			final VirtualFile vFile = ((PsiAspectJFile) element).getVirtualFile();

			// Without a virtual file the source-root and compiler checks cannot run, so the
			// generic AspectJ icon is used.
			if (vFile == null) {
				return AllIcons.FileTypes.Aspectj;
			}
			
			if (!FileIndexUtil.isAspectJSourceFile(vFile, element.getProject())) {
				return AspectjIcons.AspectjOutsideSource;
			}

			final Icon icon = getIconByAspects(vFile, (PsiAspectJFile)element, flags);

			// The exclusion overlay is added only when an aspect supplied an icon, so an excluded
			// file with no aspects shows the plain generic icon.
			if ((icon != null) && CompilerManager.getInstance(element.getProject()).isExcludedFromCompilation(vFile)) {
				return new LayeredIcon(icon, PlatformIcons.EXCLUDED_FROM_COMPILE_ICON);
			} else {
				return icon != null ? icon : AllIcons.FileTypes.Aspectj;
			}
		} else if (element instanceof PsiInterTypeAnnotation) {
			return PlatformIcons.ANNOTATION_TYPE_ICON;
		}

		return null;
	}

	/**
	 * Prefers the aspect named like the file, e.g. aspect Tracing in Tracing.aj; otherwise it
	 * takes the first aspect, or returns null when there are none.
	 */
	@Nullable
	private static Icon getIconByAspects(VirtualFile vFile, PsiAspectJFile psiFile, @Iconable.IconFlags int flags) {
		final String fileName = vFile.getNameWithoutExtension();
		final List<PsiAspect> aspects = psiFile.getAspects();

		for (PsiAspect aspect : aspects) {
			if (fileName.equals(aspect.getName())) {
				return aspect.getIcon(flags);
			}
		}

		if (aspects.size() > 0) {
			return aspects.get(0).getIcon(flags);
		}

		return null;
	}

}
