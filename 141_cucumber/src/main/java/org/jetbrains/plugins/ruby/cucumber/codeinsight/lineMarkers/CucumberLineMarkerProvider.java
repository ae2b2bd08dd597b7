/*
 * Supplies gutter markers for Ruby step definitions, plus method separators for Ruby and Gherkin
 * elements. getLineMarkerInfo first collects every step definition matching the element. When
 * there is more than one, it returns a marker whose click handler, StepNavigationHandler, opens a
 * popup of the other definitions. Otherwise, if the editor's method-separator option is on, it
 * hands the element and this provider to the shared Ruby separator logic. Slow markers are not
 * collected.
 */
package org.jetbrains.plugins.ruby.cucumber.codeinsight.lineMarkers;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.Function;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinPsiElement;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.cucumber.CucumberUtil;
import org.jetbrains.plugins.ruby.cucumber.actions.CucumberStepDefinitionListCellRenderer;
import org.jetbrains.plugins.ruby.rails.codeInsight.daemon.RailsLineMarkerNavigator;
import org.jetbrains.plugins.ruby.rails.codeInsight.daemon.StaticTooltipProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers.RubyLineMarkerProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers.RubyLineMarkerProviderDescriptor;
import org.jetbrains.plugins.ruby.ruby.codeInsight.lineMarkers.RubyLineSeparatorProvider;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public class CucumberLineMarkerProvider extends RubyLineMarkerProviderDescriptor implements RubyLineSeparatorProvider{

    /**
     * Checked element is step definition
     * Returns line marker info for the element.
     * @param element to check
     * @return line marker, if it is necessary, null otherwise
     */
    public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
        // A duplicated step definition returns the duplicate marker here and never reaches the
        // separator check below, so that line gets no separator from this provider.
        if (CucumberUtil.isCucumberStepDefinition(element)) {
            final List<AbstractStepDefinition> stepDefinitionList =
                CucumberUtil.getSameStepDefinitionList(element);            
            // A size above 1 counts as a duplicate; the navigation handler later drops the clicked
            // element itself, so the list may include it.
            final boolean duplicated = stepDefinitionList.size() > 1;
            if (duplicated) {
                final String tooltip =
                    RBundle.message("inspection.duplicate.step.definition.gutter.tooltip.message");

                // The handler keeps the list found at this moment; clicking navigates over that
                // snapshot rather than searching again.
                return new LineMarkerInfo(
                    (RPsiElement) element,
                    element.getTextRange(),
                    AllIcons.Gutter.OverridingMethod,
                    11,
                    (Function) new StaticTooltipProvider(tooltip),
                    new StepNavigationHandler(stepDefinitionList),
                    GutterIconRenderer.Alignment.RIGHT
                );
            }
        }

        // Separators are offered only for Ruby or Gherkin PSI elements, and only while the global
        // method-separator setting is enabled.
        if (DaemonCodeAnalyzerSettings.getInstance().SHOW_METHOD_SEPARATORS &&
            (element instanceof RPsiElement || element instanceof GherkinPsiElement)) {
            return RubyLineMarkerProvider.getLineSeparator(this, element);
        }
        return null;
    }

    /**
     * Empty: every marker from this provider comes from getLineMarkerInfo.
     */
    public void collectSlowLineMarkers(@NotNull final List<PsiElement> elements, @NotNull final Collection<LineMarkerInfo> result) {
    }

    /**
     * A Gherkin feature always allows a separator. A Ruby block call allows one only when its
     * parent is the top-level statement list of a Ruby file that CucumberUtil treats as
     * step-definition-like, so nested blocks and plain Ruby files get none. A file without a
     * virtual file returns false.
     */
    public boolean isSeparatorAllowed(final PsiElement element) {
        if (element instanceof GherkinFeature){
            return true;
        }
        if (element instanceof RBlockCall) {
            final PsiFile file = element.getContainingFile();
            if (file instanceof RFile) {
                final VirtualFile virtualFile = file.getVirtualFile();
                if (virtualFile != null && CucumberUtil.isStepDefinitionLikeFile(virtualFile)) {
                    return element.getParent() == ((RFile) file).getCompoundStatement();
                }
            }
        }
        return false;
    }

    /**
     * @return the localized descriptor name to be shown in the colors and fonts settings
     */
    @Nullable
    public String getName() {
        return RBundle.message("inspection.duplicate.step.definition.gutter.title");
    }

    /**
     * @return icon to be shown in the colors and fonts Settings
     */
    @Nullable
    public Icon getIcon() {
        return AllIcons.Gutter.OverridingMethod;
    }

    // Navigation handler class
    private static class StepNavigationHandler implements GutterIconNavigationHandler<RPsiElement> {
        private final List<AbstractStepDefinition> myStepDefinitionList;

        private StepNavigationHandler(List<AbstractStepDefinition> stepDefinitionList) {
            myStepDefinitionList = stepDefinitionList;
        }

        @Override
        public void navigate(final MouseEvent e, final RPsiElement elt) {
            final List<PsiElement> navigateElementList = new ArrayList<PsiElement>();

            // Only call elements collect targets; for any other element an empty array is passed
            // to openTargets.
            if (elt instanceof RCall) {
                for (AbstractStepDefinition asd : myStepDefinitionList) {
                    final PsiElement stepDefElement = asd.getElement();
                    // Skips definitions with no PSI element, the definition at the clicked element
                    // itself, and elements that are not Navigatable, because the target array has
                    // that type.
                    if (stepDefElement != null && !stepDefElement.equals(elt) &&
                        stepDefElement instanceof Navigatable) {
                        navigateElementList.add(stepDefElement);
                    }
                }
            }
            final Navigatable[] navigateElementArray =
                navigateElementList.toArray(new Navigatable[navigateElementList.size()]);
            // The popup is anchored at the mouse position of the click.
            RailsLineMarkerNavigator.openTargets(
                navigateElementArray,
                RBundle.message("inspection.duplicate.step.definition.gutter.balloon.title"),
                new CucumberStepDefinitionListCellRenderer(),
                new RelativePoint(e)
            );
        }
    }
}
