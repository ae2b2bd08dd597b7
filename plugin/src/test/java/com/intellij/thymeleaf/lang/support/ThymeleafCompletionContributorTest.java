/*
 * Checks ThymeleafCompletionContributor as found on the completion extension point: which template
 * names it offers inside a Thymeleaf expression, how it sets the dummy identifier before
 * completion, and which language it is registered for. The helpers build a Thymeleaf file injected
 * into an XML attribute with a chosen name, whose directory lists chosen sibling files, plus a
 * caret position in that file with a chosen parent. Each case varies the attribute, the siblings
 * or the parent element.
 */
package com.intellij.thymeleaf.lang.support;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.thymeleaf.lang.ThymeleafPsiFile;
import com.intellij.thymeleaf.lang.psi.ThymesTemplateFragmentName;
import com.intellij.thymeleaf.lang.psi.ThymesTemplateName;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ThymeleafCompletionContributorTest {
  /**
   * findExtensionOrFail fails the test when the contributor is not registered.
   */
  private static CompletionContributor contributor() {
    return CompletionContributor.EP.findExtensionOrFail(ThymeleafCompletionContributor.class);
  }

  /**
   * The file answers only its name and type; a null type marks a file that is not HTML.
   */
  private static PsiFile file(String name, FileType type) {
    return new PsiFile() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public FileType getFileType() {
        return type;
      }
    };
  }

  /** A Thymeleaf expression file injected into the attribute {@code attributeName} of a template in a directory with the files. */
  private static PsiFile expressions(String attributeName, PsiFile... siblings) {
    // The attribute name decides whether template names are offered at all.
    XmlAttribute attribute = new XmlAttribute() {
      @Override
      public String getName() {
        return attributeName;
      }
    };
    XmlAttributeValue value = new XmlAttributeValue() {
      @Override
      public PsiElement getParent() {
        return attribute;
      }
    };
    // The directory shows the siblings only through getFiles, and its virtual file is null.
    PsiDirectory directory = new PsiDirectory() {
      @Override
      public VirtualFile getVirtualFile() {
        return null;
      }

      @Override
      public PsiFile[] getFiles() {
        return siblings;
      }
    };
    // The file's context is the attribute value, whose parent is the attribute, so the contributor
    // reaches the attribute name through the context.
    return new ThymeleafPsiFile() {
      @Override
      public PsiElement getContext() {
        return value;
      }

      @Override
      public PsiDirectory getContainingDirectory() {
        return directory;
      }
    };
  }

  /**
   * Completes at a position whose parent is the given element and collects each lookup string in
   * the order it is added.
   */
  private static List<String> complete(PsiFile file, PsiElement parent) {
    PsiElement position = new PsiElement() {
      @Override
      public PsiFile getContainingFile() {
        return file;
      }

      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
    List<String> result = new ArrayList<>();
    contributor().fillCompletionVariants(new CompletionParameters(position, file, 1), new CompletionResultSet() {
      @Override
      public void addElement(LookupElement element) {
        result.add(element.getLookupString());
      }
    });
    return result;
  }

  @Test
  void templateNamesInReplaceAndIncludeOfferSiblingHtmlFilesAndThis() {
    // Of layout.html and notes.txt, only the HTML file is offered, without its extension, followed
    // by this.
    PsiFile file = expressions("th:replace", file("layout.html", HtmlFileType.INSTANCE), file("notes.txt", null));
    assertEquals(List.of("layout", "this"), complete(file, new ThymesTemplateName() { }));
    // With no sibling files, th:include still offers this.
    assertEquals(List.of("this"), complete(expressions("th:include"), new ThymesTemplateName() { }));
  }

  @Test
  void nothingIsOfferedForFragmentNamesOrOtherAttributes() {
    PsiFile file = expressions("th:replace", file("layout.html", HtmlFileType.INSTANCE));
    // A fragment name parent gets nothing, even in a th:replace attribute with an HTML sibling.
    assertEquals(List.of(), complete(file, new ThymesTemplateFragmentName() { }));
    // th:text is neither replace nor include, so an HTML sibling is not offered.
    assertEquals(List.of(), complete(expressions("th:text", file("layout.html", HtmlFileType.INSTANCE)), new ThymesTemplateName() { }));
    // A plain HTML file that is not injected into an attribute gets nothing.
    assertEquals(List.of(), complete(file("page.html", HtmlFileType.INSTANCE), new ThymesTemplateName() { }));
  }

  @Test
  void dummyIdentifierChangesOnlyForNonSmartCompletionInThymeleafFiles() {
    CompletionInitializationContext basic = new CompletionInitializationContext(expressions("th:text"), CompletionType.BASIC);
    contributor().beforeCompletion(basic);
    // Basic completion in a Thymeleaf file gets a non-empty dummy identifier without a trailing
    // space.
    assertNotEquals("", basic.getDummyIdentifier());
    assertFalse(basic.getDummyIdentifier().endsWith(" "));

    CompletionInitializationContext smart = new CompletionInitializationContext(expressions("th:text"), CompletionType.SMART);
    contributor().beforeCompletion(smart);
    // Smart completion and non-Thymeleaf files keep an empty identifier.
    assertEquals("", smart.getDummyIdentifier());

    CompletionInitializationContext html = new CompletionInitializationContext(file("a.html", HtmlFileType.INSTANCE), CompletionType.BASIC);
    contributor().beforeCompletion(html);
    assertEquals("", html.getDummyIdentifier());
  }

  @Test
  void theContributorIsRegisteredForTheThymeleafLanguage() {
    // Reads the completion contributor registrations from the descriptor, takes the one whose
    // implementationClass is this contributor and reads its language attribute; that id must
    // resolve to the Thymeleaf language instance.
    String language = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance().getExtensions("com.intellij.completion.contributor").stream()
      .filter(r -> ThymeleafCompletionContributor.class.getName().equals(r.attributes.get("implementationClass")))
      .findFirst().orElseThrow().attributes.get("language");
    org.junit.jupiter.api.Assertions.assertSame(com.intellij.thymeleaf.lang.ThymeleafLanguage.INSTANCE, com.intellij.lang.Language.findLanguageByID(language));
  }
}
