/*
 * Adds a new-aspect action that is offered only when the module has the AspectJ runtime. Its
 * dialog lists two kinds: a native aspect from the Aspect.aj template and an annotation-style
 * class from @Aspect.java. doCreate picks the creator from the chosen template's extension, and
 * getActionName and getErrorTitle supply the texts used around the creation.
 */
package com.intellij.lang.aspectj.actions;

import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.ide.actions.JavaCreateTemplateInPackageAction;
import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.psi.AspectJDirectoryService;
import com.intellij.lang.aspectj.util.LibraryUtil;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import icons.AspectjIcons;

import org.jetbrains.annotations.NotNull;

public class CreateAspectAction extends JavaCreateTemplateInPackageAction<PsiClass> {
	public CreateAspectAction() {
		super("", AspectJBundle.message("action.create.aspect.description"), AspectjIcons.Aspect, true);
	}

	protected PsiClass doCreate(PsiDirectory dir, String className, String templateName) throws IncorrectOperationException {
		// Template names come from buildDialog, so Aspect.aj goes through the AspectJ directory
		// service and @Aspect.java is created as an ordinary Java class.
		if (templateName.endsWith(".aj")) {
			return AspectJDirectoryService.getInstance().createAspect(dir, className, templateName);
		} else {
			return JavaDirectoryService.getInstance().createClass(dir, className, templateName, true);
		}
	}

	protected PsiElement getNavigationElement(@NotNull PsiClass createdElement) {
		return createdElement;
	}

	protected void buildDialog(final Project project, final PsiDirectory directory, final CreateFileFromTemplateDialog.Builder builder) {
		// The kind label is what the user sees; the third argument is the template name that
		// doCreate later inspects.
		builder.setTitle(AspectJBundle.message("action.create.aspect.name"))
				.addKind("Aspect", AspectjIcons.Aspect, "Aspect.aj")
				.addKind("@Aspect", PlatformIcons.CLASS_ICON, "@Aspect.java");
	}

	@Override
	protected boolean isAvailable(DataContext dataContext) {
		// The module is taken from the data context of the invocation and passed straight to the
		// runtime check.
		return super.isAvailable(dataContext) && LibraryUtil.hasAjRunTime((Module) LangDataKeys.MODULE.getData(dataContext)); 
	}

	protected String getActionName(PsiDirectory directory, String newName, String templateName) {
		final PsiPackage aPackage = JavaDirectoryService.getInstance().getPackage(directory);

		if (aPackage != null) {
			final String packageName = aPackage.getName();

			// The default package has an empty name, so the name stays unqualified; e.g. package
			// com.acme and name Tracer give com.acme.Tracer.
			if (!StringUtil.isEmptyOrSpaces(packageName)) {
				newName = aPackage.getQualifiedName() + "." + newName;
			}
		}

		return AspectJBundle.message("action.create.aspect.title", newName);
	}

	protected String getErrorTitle() {
		return AspectJBundle.message("action.create.aspect.error");
	}
}
