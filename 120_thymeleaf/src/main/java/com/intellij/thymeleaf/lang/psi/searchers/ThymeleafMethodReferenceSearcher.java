/*
 * Extends Java method usage search so that Thymeleaf templates are scanned for a method's name
 * and, for simple getters, its property name. The query entry point narrows a global scope to
 * Thymeleaf files and then registers word searches with the request collector. Matching words are
 * then resolved against the method by the platform's reference search.
 */
package com.intellij.thymeleaf.lang.psi.searchers;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.MethodReferencesSearch;
import com.intellij.psi.util.PropertyUtilBase;
import com.intellij.thymeleaf.lang.support.utils.ThymeleafResolveUtil;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

public class ThymeleafMethodReferenceSearcher extends QueryExecutorBase<PsiReference, MethodReferencesSearch.SearchParameters> {

    public ThymeleafMethodReferenceSearcher() {
        // Passing true asks the base executor to run the query inside a read action, which the PSI
        // access below needs.
        super(true);
    }

    public void processQuery(@NotNull MethodReferencesSearch.SearchParameters parameters, @NotNull Processor<PsiReference> consumer) {
        final SearchScope scope = parameters.getEffectiveSearchScope();

        final SearchScope newScope;
        // Only global scopes can be narrowed to Thymeleaf files; local scopes (such as a single
        // file) are used as given.
        if (scope instanceof GlobalSearchScope) {
            newScope = ThymeleafResolveUtil.getThymeleafFilesScope(parameters.getMethod().getProject(), (GlobalSearchScope) scope);
        } else {
            newScope = scope;
        }

        searchMethod(newScope, parameters.getOptimizer(), parameters.getMethod());
    }

    public static void searchMethod(@NotNull final SearchScope scope, @NotNull final SearchRequestCollector optimizer, @NotNull final PsiMethod method) {
        // Templates usually access getters as properties, so for a getter like getName the word
        // "name" is searched as well, matching ${user.name}.
        if (PropertyUtilBase.isSimplePropertyGetter(method)) {
            final String propName = PropertyUtilBase.getPropertyNameByGetter(method);
            if (!StringUtil.isEmpty(propName)) {
                // Words are searched in foreign-language contexts, which is where template
                // expression text lives; true makes the match case-sensitive, and the method is
                // the element the hits must resolve to.
                optimizer.searchWord(propName, scope, UsageSearchContext.IN_FOREIGN_LANGUAGES, true, method);
            }
        }

        // The raw method name is always searched too, so a getter registers two words (for example
        // "name" and "getName") and other methods register one.
        optimizer.searchWord(method.getName(), scope, UsageSearchContext.IN_FOREIGN_LANGUAGES, true, method);
    }

}
