/*
 * Checks which words the Thymeleaf method reference searcher asks to have searched for a Java
 * method. A getter with no parameters, such as getFoo or isActive, yields its property name and
 * then its own name; any other method yields its name alone. The searcher is taken from the
 * methodReferencesSearch extension point and run against a SearchRequestCollector, whose recorded
 * word requests are read back.
 */
package com.intellij.thymeleaf.lang.psi.searchers;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.MethodReferencesSearch;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ThymeleafMethodReferenceSearcherTest {
  /**
   * The parameter array holds no parameters, only its length, which is all that tells a getter
   * from a method with arguments.
   */
  private static PsiMethod method(String name, int parameters) {
    return new PsiMethod() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public PsiType getReturnType() {
        return new PsiType() { };
      }

      @Override
      public PsiParameterList getParameterList() {
        return () -> new PsiParameter[parameters];
      }
    };
  }

  @SuppressWarnings("unchecked")
  private static List<String> searchedWords(PsiMethod method) {
    QueryExecutorBase<PsiReference, MethodReferencesSearch.SearchParameters> searcher =
      (QueryExecutorBase<PsiReference, MethodReferencesSearch.SearchParameters>)ExtensionPointName.create("com.intellij.methodReferencesSearch")
        .findExtensionOrFail(ThymeleafMethodReferenceSearcher.class);
    SearchRequestCollector collector = new SearchRequestCollector();
    LocalSearchScope scope = new LocalSearchScope();
    searcher.processQuery(new MethodReferencesSearch.SearchParameters(method, scope, collector), reference -> true);
    for (SearchRequestCollector.WordRequest request : collector.getWordRequests()) {
      assertSame(scope, request.scope);
      assertEquals(UsageSearchContext.IN_FOREIGN_LANGUAGES, request.searchContext);
      assertTrue(request.caseSensitive);
      assertSame(method, request.searchTarget);
    }
    return collector.getWordRequests().stream().map(r -> r.word).collect(Collectors.toList());
  }

  @Test
  void gettersAreAlsoSearchedAsTheirPropertyName() {
    // getFoo loses get and lowers its first letter to give foo, and isActive loses is to give
    // active; the property word comes before the method name.
    assertEquals(List.of("foo", "getFoo"), searchedWords(method("getFoo", 0)));
    assertEquals(List.of("active", "isActive"), searchedWords(method("isActive", 0)));
  }

  @Test
  void otherMethodsAreSearchedByNameOnly() {
    // One parameter means it is not a getter, so only its name is searched.
    assertEquals(List.of("getFoo"), searchedWords(method("getFoo", 1)));
    assertEquals(List.of("foo"), searchedWords(method("foo", 0)));
    // get alone has no property part after the prefix, so only the name is searched.
    assertEquals(List.of("get"), searchedWords(method("get", 0)));
  }
}
