/*
 * Checks two setup pieces. The first is the Maven reference provider, given XmlTag objects wired
 * by hand into a weaveDependency tag with groupId and artifactId children. The second is the
 * post-startup activity, which records in the project's properties that the aspect-path notice was
 * handled. Tag holds a name, text, sub-tags and a parent set after construction. textIn wraps a
 * tag's text as an XmlText whose parent is that tag.
 */
package com.intellij.lang.aspectj.setup;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.ProcessingContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Maven aspectj-plugin parameters refer to pom dependencies; the aspect-path notice runs once per project. */
class AjSetupTest {
  private static class Tag implements XmlTag {
    final String name;
    final String text;
    final XmlTag[] subTags;
    /**
     * Not final because a child's parent can only be assigned once the parent tag, which takes the
     * child in its constructor, exists.
     */
    PsiElement parent;

    Tag(String name, String text, XmlTag... subTags) {
      this.name = name;
      this.text = text;
      this.subTags = subTags;
    }

    @Override public String getName() { return name; }
    @Override public String getText() { return text; }
    @Override public XmlTag[] getSubTags() { return subTags; }
    @Override public PsiElement getParent() { return parent; }
  }

  /**
   * An XmlText whose parent is the tag and whose text is the tag's text.
   */
  private static XmlText textIn(Tag tag) {
    return new XmlText() {
      @Override public PsiElement getParent() { return tag; }
      @Override public String getText() { return tag.text; }
    };
  }

  @Test
  void groupAndArtifactOfAWeaveDependencyReferToThePom() {
    Tag groupId = new Tag("groupId", "org.example");
    Tag artifactId = new Tag("artifactId", "aspects");
    Tag weaveDependency = new Tag("weaveDependency", "", groupId, artifactId);
    groupId.parent = weaveDependency;
    artifactId.parent = weaveDependency;

    AjMavenDependencyReferenceProvider provider = new AjMavenDependencyReferenceProvider();
    // The groupId text gets exactly one reference, which resolves to nothing and offers no
    // completion variants.
    PsiReference[] references = provider.getReferencesByElement(textIn(groupId), new org.jetbrains.idea.maven.dom.model.MavenDomConfiguration() { },
                                                                new ProcessingContext());
    assertEquals(1, references.length);
    assertNull(references[0].resolve(), "no pom model here");
    assertEquals(0, references[0].getVariants().length);

    // Passing the tag itself instead of its text gives no references.
    assertEquals(0, provider.getReferencesByElement(groupId, new org.jetbrains.idea.maven.dom.model.MavenDomConfiguration() { },
                                                    new ProcessingContext()).length, "only the text of a tag");
    Tag lonely = new Tag("groupId", "org.example");
    // lonely's parent holds only a groupId sub-tag, so with no artifactId the provider returns
    // nothing.
    lonely.parent = new Tag("weaveDependency", "", lonely);
    assertEquals(0, provider.getReferencesByElement(textIn(lonely), new org.jetbrains.idea.maven.dom.model.MavenDomConfiguration() { },
                                                    new ProcessingContext()).length, "both coordinates are needed");
  }

  @Test
  void aspectPathNoticeIsCheckedOncePerProject() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    // findExtensionOrFail throws if the activity is not registered as a post-startup activity.
    AjPostStartupActivity activity = StartupActivity.POST_STARTUP_ACTIVITY.findExtensionOrFail(AjPostStartupActivity.class);
    activity.runActivity(project);
    // The key "aspect.path.notification.shown" is set after the first run. The second run then
    // finds it already set, and it only has to complete.
    assertTrue(PropertiesComponent.getInstance(project).isValueSet("aspect.path.notification.shown"));
    activity.runActivity(project);
  }
}
