/*
 * Supplies references for the text of id tags in a Maven plugin configuration parameter. Each
 * reference resolves to the matching dependency tag in the same POM and offers completion from the
 * Maven project indices. getReferencesByElement creates one reference when the text's grandparent
 * tag has both groupId and artifactId sub-tags. The reference stores those two ids and whether it
 * sits in the group tag; resolve uses both ids, and getVariants uses the flag.
 */
package com.intellij.lang.aspectj.setup;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlText;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.idea.maven.dom.MavenDomUtil;
import org.jetbrains.idea.maven.dom.model.MavenDomConfiguration;
import org.jetbrains.idea.maven.dom.model.MavenDomDependency;
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel;
import org.jetbrains.idea.maven.indices.MavenProjectIndicesManager;
import org.jetbrains.idea.maven.navigator.MavenNavigationUtil;
import org.jetbrains.idea.maven.plugins.api.MavenParamReferenceProvider;

/**
 * Reference provider for AspectJ Maven compiler.
 */
public class AjMavenDependencyReferenceProvider implements MavenParamReferenceProvider {
  public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull MavenDomConfiguration domCfg, @NotNull ProcessingContext context) {
    // The expected shape is text inside an id tag, which sits inside a tag holding both groupId
    // and artifactId children.
    if (element instanceof XmlText) {
      final PsiElement idTag = element.getParent();
      if (idTag instanceof XmlTag) {
        final PsiElement libraryTag = idTag.getParent();
        if (libraryTag instanceof XmlTag) {
          final String grpId = ((XmlTag) libraryTag).getSubTagText("groupId");
          final String artId = ((XmlTag) libraryTag).getSubTagText("artifactId");
          // If either sub-tag is missing, no reference is created.
          if (grpId != null && artId != null) {
            // Only a tag named groupId counts as the group; any other sibling tag name is treated
            // as the artifact side.
            final boolean forGroup = "groupId".equals(((XmlTag) idTag).getName());
            return new PsiReference[]{new MyReference(element, grpId, artId, forGroup)};
          }
        }
      }
    }
    return PsiReference.EMPTY_ARRAY;
  }

  private static class MyReference extends PsiReferenceBase<PsiElement> {
    private final String myGroupId;
    private final String myArtifactId;
    private final boolean myInGroup;

    private MyReference(final PsiElement element, final String groupId, final String artifactId, final boolean inGroup) {
      super(element);
      myGroupId = groupId;
      myArtifactId = artifactId;
      myInGroup = inGroup;
    }

    @Override
    public @Nullable PsiElement resolve() {
      final MavenDomProjectModel projectModel = MavenDomUtil.getMavenDomModel(getElement().getContainingFile(), MavenDomProjectModel.class);
      if (projectModel != null) {
        // The lookup uses the group and artifact pair, so the reference resolves to the same
        // dependency whether it sits on the groupId text or the artifactId text.
        final MavenDomDependency dependency = MavenNavigationUtil.findDependency(projectModel, myGroupId, myArtifactId);
        if (dependency != null) {
          // The result is null when the file has no Maven model or no dependency matches the pair.
          return dependency.getXmlTag();
        }
      }
      return null;
    }

    @NotNull
    public Object[] getVariants() {
      final MavenProjectIndicesManager manager = MavenProjectIndicesManager.getInstance(getElement().getProject());
      // Group text offers every indexed group id, while artifact text offers only the artifact ids
      // under the stored group id.
      final Object[] os = myInGroup ? manager.getGroupIds().toArray() : manager.getArtifactIds(myGroupId).toArray();
      return os;
    }
  }
}
