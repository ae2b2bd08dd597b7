/*
 * Adds code completion for Thymeleaf expressions. The constructor registers a basic-completion
 * provider that fires only inside expressions injected into replace or include attributes. In
 * those positions it offers HTML file names from the context directory plus "this". A dummy
 * identifier is set before completion runs in Thymeleaf files. A static helper finds the Thymeleaf
 * reference at a given offset.
 */
package com.intellij.thymeleaf.lang.support;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.thymeleaf.lang.ThymeleafPsiFile;
import com.intellij.thymeleaf.lang.psi.ThymeleafReference;
import com.intellij.thymeleaf.lang.psi.ThymesTemplateFragmentName;
import com.intellij.thymeleaf.lang.psi.ThymesTemplateName;
import com.intellij.thymeleaf.lang.psi.impl.ThymeleafTemplateNameReferenceImpl;
import com.intellij.util.ProcessingContext;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThymeleafCompletionContributor extends CompletionContributor {

    public void beforeCompletion(@NotNull CompletionInitializationContext context) {
        // Returning before the super call leaves smart completion with the platform's default
        // setup.
        if(context.getCompletionType() == CompletionType.SMART) {
            // smart completion is left untouched
            return;
        }

        super.beforeCompletion(context);

        PsiFile file = context.getFile();
        if (file instanceof ThymeleafPsiFile) {
            // The dummy identifier is the text inserted at the caret in the completion copy of the
            // file; setting it explicitly keeps the parsed placeholder a plain identifier in
            // Thymeleaf files.
            context.setDummyIdentifier("IntellijIdeaRulezzz");
        }
    }

    public ThymeleafCompletionContributor() {
        {
            // The pattern matches any element whose file is injected Thymeleaf code hosted inside
            // an XML attribute.
            final PsiElementPattern.Capture<PsiElement> thymeleafFile = PlatformPatterns.psiElement().with(new PatternCondition<PsiElement>("ThymeleafTemplateName") {
                public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context) {
                    PsiFile psiFile = psiElement.getContainingFile();

                    if (psiFile instanceof ThymeleafPsiFile) {
                        // An injected file's context is its host element in the surrounding
                        // document; a non-injected Thymeleaf file has no context and is rejected.
                        final PsiElement thymeleafContext = psiFile.getContext();

                        if (thymeleafContext != null) {
                            XmlAttribute attribute = PsiTreeUtil.getParentOfType(thymeleafContext, XmlAttribute.class);
                            if (attribute != null) {
                                String name = attribute.getLocalName();
                                // Only the local name is compared, so th:replace and th:include
                                // both match through "replace" and "include", whatever their
                                // prefix.
                                return "replace".equals(name) || "include".equals(name);
                            }
                        }
                    }

                    return false;
                }
            });

            extend(CompletionType.BASIC, thymeleafFile, new CompletionProvider<CompletionParameters>() {
                protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
                    final PsiElement position = parameters.getOriginalPosition();
                    // Completion proceeds when the original position is missing (as for an empty
                    // expression) or sits inside a template name.
                    if(position == null || position.getParent() instanceof ThymesTemplateName) {
                        // The check uses the copy's position, where the dummy identifier has been
                        // parsed; fragment-name positions get no variants.
                        if(parameters.getPosition().getParent() instanceof ThymesTemplateFragmentName) {
                            // nothing is offered for fragment names
                        } else {
                            final PsiDirectory directory = ThymeleafTemplateNameReferenceImpl.getContextDirectory(parameters.getPosition().getContainingFile());
                            if (directory != null) {
                                // Only files directly in the context directory are offered;
                                // subdirectories are not walked.
                                List<PsiFile> facesViewFiles = Arrays.asList(directory.getFiles());
                                for (final PsiFile child : facesViewFiles) {
                                    if (child.getFileType() == HtmlFileType.INSTANCE) {
                                        // For example "header.html" is offered as "header", with
                                        // "header.html" shown greyed as the type text.
                                        final String name = FileUtil.getNameWithoutExtension(child.getName());
                                        result.addElement(LookupElementBuilder.create(name).
                                                withIcon(child.getIcon(0)).
                                                bold().withTypeText(child.getName(),true)
                                        );
                                    }
                                }
                            }

                            // "this" is offered even when no context directory is found, so the
                            // list is never empty in this branch.
                            result.addElement(LookupElementBuilder.create("this").bold());
                        }
                    }
                }
            });
        }
    }

    /**
     * Delegates unchanged to the base class, which runs the provider registered in the
     * constructor.
     */
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        super.fillCompletionVariants(parameters, result);
    }


    @Nullable
    public static ThymeleafReference findThymeleafReference(PsiFile psiFile, int startOffset) {
        if (psiFile instanceof ThymeleafPsiFile) {
            final PsiReference reference = psiFile.findReferenceAt(startOffset);
            if (reference instanceof ThymeleafReference) {
                return (ThymeleafReference) reference;
            }
        }
        return null;
    }
}
