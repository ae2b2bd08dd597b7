/*
 * Brings a JSDoc comment in line with the code it documents. For a function, it adds missing param
 * tags, removes tags flagged by the signature check, and sets or adds a return type taken from
 * usage. For a variable, property or expression, it sets or adds a type tag from the expression's
 * type. Edits are gathered as new tag texts, replacement values keyed by tag index, and tag
 * indices to remove. createOrUpdateTagsInDocComment then applies them in one pass. The document is
 * unblocked before any work and committed, then unblocked again, after the edits.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.documentation.DocCommentFixer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Updates appropriate JSDoc tags of a doc comment if it's possible
 */
public class JSDocCommentFixer implements DocCommentFixer
{

  @Override
  public void fixComment(@NotNull Project project, @NotNull Editor editor, @NotNull PsiComment comment)
  {
    // Update appropriate JSDoc tags 
    if (!(comment instanceof JSDocComment))
    {
      // Comments that are not JSDoc are left untouched.
      return;
    }

    JSDocComment docComment = (JSDocComment) comment;

    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    Document doc = editor.getDocument();
    // Pending PSI operations on the document are flushed before the comment is analysed and
    // edited.
    psiDocumentManager.doPostponedOperationsAndUnblockDocument(doc);

    PsiElement el = null;
    List<String> tagsToAdd = new ArrayList<String>();
    // The integer keys in tagsToRemove and tagsToUpdate are positions in docComment.getTags().
    TIntHashSet tagsToRemove = new TIntHashSet();
    TIntObjectHashMap<String> tagsToUpdate = new TIntObjectHashMap<String>();

    //TODO: account access modifiers/code attributes/etc
    Pair<TObjectIntHashMap<String>,TIntObjectHashMap<String>> paramResult;
    final JSFunction function = JSDocumentationUtils.findFunctionAppliedTo(docComment);

    if (function != null)
    {
      // we need to:
      // 1) check function signature against info in the doc comment
      // 2) update doc comment if needed
      
      el = function;

      // The keys of the first map become "param <name>" additions. The keys of the second map are
      // tag indices queued for removal.
      paramResult = JSDocumentationUtils.checkDocCommentMatchesFunctionSignature(docComment, function);

      if (paramResult != null)
      {
        TObjectIntHashMap<String> additionalTags = paramResult.first;
        for (Object name : additionalTags.keys())
        {
          tagsToAdd.add("param " + String.valueOf(name));
        }
        tagsToRemove.addAll(paramResult.second.keys());
      }
      else
      {
        // No info about signature, so let's just add all parameter descriptors
        
        for (JSParameter param : function.getParameterVariables())
        {
          // With no signature result, one param tag is queued for every parameter, whatever tags
          // already exist.
          tagsToAdd.add("param " + param.getName());
        }
      }
      
      // A null or "void" detected type leaves return tags unchanged.
      String type = TypeFromUsageDetector.detectTypeFromUsage(function, comment.getContainingFile());

      if (type != null && !"void".equals(type)) 
      {
        JSDocTag[] tags = docComment.getTags();
        boolean found = false;

        // Only the first RETURN tag is updated. For example, with type "number" and that tag at
        // index 2, tagsToUpdate maps 2 to "{number}".
        for (int i = 0; i < tags.length; i++)
        {
          JSDocTag tag = tags[i];
          JSDocumentationUtils.DocTag dTag = JSDocumentationUtils.getDocTag(tag.getText());
          if (dTag != null && dTag.type == JSDocumentationProcessor.MetaDocType.RETURN)
          {
            tagsToUpdate.put(i, "{" + type + "}");
            found = true;
            break;
          }
        }
        if (!found) 
        {
          // With no RETURN tag present, the example above queues "return {number}" instead.
          tagsToAdd.add("return {" + type + "}");
        }
      }
    }
    else
    {
      // The owner may be null or of another kind. In that case expr stays null, and a null owner
      // also leaves el null, so nothing is written.
      PsiElement owner = JSDocumentationUtils.findAttachedElementFromComment(docComment);
      el = owner;
      JSExpression expr = null;
      if (owner instanceof JSVariable)
      {
        expr = ((JSVariable) owner).getInitializer();
      }
      else if (owner instanceof JSProperty)
      {
        expr = ((JSProperty) owner).getValue();
      }
      else if (owner instanceof JSExpression)
      {
        expr = (JSExpression) owner;
      }

      if (expr != null)
      {
        JSType type = JSResolveUtil.getExpressionJSType(expr, comment.getContainingFile());

        // JSType.NO_TYPE is compared by identity. Any other type produces a TYPE tag update or
        // addition, using its presentable text in braces.
        if (type != JSType.NO_TYPE)
        {
          boolean found = false;
          JSDocTag[] tags = docComment.getTags();
          for (int i = 0; i < tags.length; i++)
          {
            JSDocTag tag = tags[i];
            JSDocumentationUtils.DocTag dTag = JSDocumentationUtils.getDocTag(tag.getText());

            if (dTag != null && dTag.type == JSDocumentationProcessor.MetaDocType.TYPE)
            {
              tagsToUpdate.put(i,
                               "{" + type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "}");
              found = true;
              break;
            }
          }
          if (!found) {
            tagsToAdd.add("type {" + type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) + "}");
          }
        }
      }
    }

    // el is null only when no function or owner was found, and then the document is neither edited
    // nor committed.
    if (el != null) {
      JSDocumentationUtils.createOrUpdateTagsInDocComment(el, doc, tagsToAdd, tagsToUpdate, tagsToRemove);
      // The commit comes before the final unblock so that the PSI reflects the new tags.
      psiDocumentManager.commitDocument(doc);
      psiDocumentManager.doPostponedOperationsAndUnblockDocument(doc);
    }
  }
}
