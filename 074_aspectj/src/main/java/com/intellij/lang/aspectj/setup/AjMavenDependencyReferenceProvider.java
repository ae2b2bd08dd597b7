/*
 * Offers references from text inside a Maven plugin configuration parameter to a matching project
 * dependency. getReferencesByElement takes an XML text node, reads the groupId and artifactId
 * sub-tags of its enclosing tag's parent, and wraps them in a MyReference. The reference resolves
 * by finding that dependency in the file's Maven model, and it offers completion from the
 * project's Maven indices: group ids when the text sits in a groupId tag, and artifact ids of the
 * recorded group otherwise.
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

public class AjMavenDependencyReferenceProvider implements MavenParamReferenceProvider {

    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull MavenDomConfiguration domCfg, @NotNull ProcessingContext context) {
        if (element instanceof XmlText) {
            PsiElement parent = element.getParent();
            if (parent instanceof XmlTag) {
                PsiElement grandParent = parent.getParent();
                if (grandParent instanceof XmlTag) {
                    // The ids come from the sibling tags under the grandparent, so text in either
                    // the groupId or the artifactId tag sees the same pair.
                    final String groupId = ((XmlTag) grandParent).getSubTagText("groupId");
                    final String artifactId = ((XmlTag) grandParent).getSubTagText("artifactId");
                    // Both ids must be present, so a grandparent that has only a groupId tag
                    // yields the empty array and no reference.
                    if (groupId != null && artifactId != null) {
                        // Any tag name other than groupId, such as artifactId, gives false and
                        // selects artifact-id completion.
                        boolean inGroup = "groupId".equals(((XmlTag) parent).getName());
                        return new PsiReference[]{new MyReference(element, groupId, artifactId, inGroup)};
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

        private MyReference(PsiElement element, String groupId, String artifactId, boolean inGroup) {
            super(element);
            myGroupId = groupId;
            myArtifactId = artifactId;
            myInGroup = inGroup;
        }

        @Nullable
        @Override
        public PsiElement resolve() {
            // The result is null when the containing file has no Maven project model or no
            // dependency there matches both ids; otherwise the target is that dependency's XML
            // tag.
            MavenDomProjectModel model = MavenDomUtil.getMavenDomModel(getElement().getContainingFile(), MavenDomProjectModel.class);
            if (model != null) {
                MavenDomDependency dependency = MavenNavigationUtil.findDependency(model, myGroupId, myArtifactId);
                if (dependency != null) {
                    return dependency.getXmlTag();
                }
            }
            return null;
        }

        @NotNull
        @Override
        public Object[] getVariants() {
            MavenProjectIndicesManager manager = MavenProjectIndicesManager.getInstance(getElement().getProject());
            // Artifact ids are looked up only for the stored groupId, so completion inside an
            // artifactId tag is limited to that group.
            Object[] variants = myInGroup ? manager.getGroupIds().toArray() : manager.getArtifactIds(myGroupId).toArray();
            return variants;
        }
    }
}
