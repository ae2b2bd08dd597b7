/*
 * Supplies the name, type label and location text that Ruby documentation and presentation code
 * show for Cucumber step definitions. Each method first checks
 * CucumberUtil.isCucumberStepDefinition. Anything else yields null or leaves the builder
 * untouched, so other providers can handle it.
 */
package org.jetbrains.plugins.ruby.cucumber;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.CucumberBundle;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.lang.RubyElementNameAndDescriptionProvider;
import org.jetbrains.plugins.ruby.ruby.lang.documentation.RubyDocumentationMarkupUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockVariables;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

public class CucumberRubyElementNameAndDescriptionProvider implements RubyElementNameAndDescriptionProvider {

  @Nullable
  public String getPresentableName(PsiElement element) {
    // Only block-call step definitions get a name. For a call text `Given /^x$/` with block
    // variables a and b, the result is "Given /^x$/ do |a, b|" followed by a "(...)" line and
    // "end".
    if (CucumberUtil.isCucumberStepDefinition(element) && element instanceof RBlockCall) {
      RBlockCall blockCall = (RBlockCall)element;
      StringBuilder buff = new StringBuilder();
      buff.append(blockCall.getCall().getText());
      buff.append(" do");
      RBlockVariables vars = blockCall.getBlock().getBlockVariables();
      // Without block variables the pipes are left out, giving "Given /^x$/ do" and the body
      // lines.
      if (vars != null) {
        buff.append(" |");
        boolean first = true;
        for (RIdentifier var : vars.getVariables()) {
          // The first flag puts ", " only between variables, never before the first one.
          if ( ! first)  {
            buff.append(", ");
          }
          buff.append(var.getText());
          first = false;
        }
        buff.append("|");
      }
      buff.append("\n  (...)\nend");
      return buff.toString();
    }
    return null;
  }

  public void appendVisibilityAndLocation(PsiElement targetElement, StringBuilder builder, boolean useHtmlLayout) {
    if (CucumberUtil.isCucumberStepDefinition(targetElement)) {
      String space = useHtmlLayout ? "&nbsp;" : " ";
      final VirtualFile file = targetElement.getContainingFile().getVirtualFile();
      // A step definition is expected to come from a file on disk, because its path is needed
      // below.
      assert file != null;
      final String newLine = useHtmlLayout ? "<br>" : "\n";
      // A separator is added only when earlier text exists, so an empty builder does not start
      // with a blank line or "<br>".
      if (builder.length() != 0) {
        builder.append(newLine);
      }

      builder.append(RBundle.message("in")).append(space);
      final String stepDefinitionPath = calcRelativePathToFile(file, targetElement.getProject());
      // In HTML layout the path is wrapped by the markup helper, while plain layout appends it as
      // is.
      if (useHtmlLayout) {
        RubyDocumentationMarkupUtil.appendCode(builder, stepDefinitionPath);
      } else {
        builder.append(stepDefinitionPath);
      }
    }
  }

  @Nullable
  public String getType(@NotNull PsiElement psiElement) {
    if (CucumberUtil.isCucumberStepDefinition(psiElement)) {
      return CucumberBundle.message("cucumber.step");
    }
    return null;
  }

  /**
   * With project base "/home/p" and a file at "/home/p/features/x.rb", the result is
   * ".../features/x.rb". Without a project, or with no base dir, the full presentable URL is kept.
   */
  private static String calcRelativePathToFile(@NotNull VirtualFile file, @Nullable Project project) {
    String url = file.getPresentableUrl();
    if (project == null) {
      return url;
    }

    VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      final String projectHomeUrl = baseDir.getPresentableUrl();
      if (url.startsWith(projectHomeUrl)) {
        url = "..." + url.substring(projectHomeUrl.length());
      }
    }
    return url;
  }

}
