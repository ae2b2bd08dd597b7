/*
 * Exercises the Push ITDs In refactoring from four entry points: the registered action run on an
 * aspect, PushInProcessor finding usages in a file, PushInConflictsUtil checking name and
 * reference clashes, and PushInProcessingTask building the member text. Itd models an inter-type
 * method with fixed text, a target, a parent and the elements its body resolves to, and it records
 * delete calls. Aspect exposes its child declarations. Target classes report a name, a containing
 * file and, where needed, a method found by signature, which drives the name clash check.
 */
package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.lang.aspectj.psi.PsiInterTypeReference;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Push ITDs In: which inter-type members are found, which conflict, and the text that lands in the target class. */
class AjPushInProcessorTest {
  /**
   * A class called name whose findMethodBySignature returns existing for any pattern; each
   * getContainingFile call builds a new empty file.
   */
  private static PsiClass targetClass(String name, PsiMethod existing) {
    return new PsiClass() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public PsiFile getContainingFile() {
        return new PsiFile() { };
      }

      @Override
      public PsiMethod findMethodBySignature(PsiMethod patternMethod, boolean checkBases) {
        return existing;
      }
    };
  }

  /** An inter-type method "{@code void <target>.<name>() {}}" of the aspect, whose body refers to the given elements. */
  private static class Itd implements PsiInterTypeMethod {
    final String name;
    final PsiClass target;
    final PsiElement parent;
    /**
     * Elements the body refers to. getReferences turns each into one reference resolving to it, so
     * adding here is how one member is made to use another.
     */
    final List<PsiElement> uses = new ArrayList<>();
    /**
     * Set by delete, so a test can tell whether the declaration was removed from the aspect.
     */
    boolean deleted;

    Itd(String name, PsiClass target, PsiElement parent) {
      this.name = name;
      this.target = target;
      this.parent = parent;
    }

    @Override
    public PsiInterTypeReference getInterTypeReference() {
      // The reference spans 105..108, which is where "Foo" falls in the member text: the text
      // starts at 100 and "void " takes five characters.
      return new PsiInterTypeReference() {
        @Override
        public PsiClass getReferencedClass() {
          return target;
        }

        @Override
        public String getText() {
          return "Foo";
        }

        @Override
        public TextRange getTextRange() {
          return new TextRange(105, 108);
        }
      };
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getText() {
      return "void Foo." + name + "() {}";
    }

    @Override
    public TextRange getTextRange() {
      // The range starts at 100 and grows with the name. For "log" the text "void Foo.log() {}"
      // has 17 characters, giving 100..117.
      return new TextRange(100, 100 + getText().length());
    }

    @Override
    public PsiElement getParent() {
      return parent;
    }

    @Override
    public PsiReference[] getReferences() {
      // One reference per use, in list order; each has this declaration as its element, an empty
      // range and the canonical text "helper".
      return uses.stream().map(used -> new PsiReference() {
        @Override
        public PsiElement getElement() {
          return Itd.this;
        }

        @Override
        public TextRange getRangeInElement() {
          return TextRange.EMPTY_RANGE;
        }

        @Override
        public PsiElement resolve() {
          return used;
        }

        @Override
        public String getCanonicalText() {
          return "helper";
        }
      }).toArray(PsiReference[]::new);
    }

    @Override
    public void delete() {
      deleted = true;
    }

    @Override
    public PsiType getReturnType() {
      return null;
    }

    @Override
    public PsiParameterList getParameterList() {
      // An empty parameter list, so a signature lookup compares the name with no parameters.
      return () -> new com.intellij.psi.PsiParameter[0];
    }
  }

  private static class Aspect implements PsiAspect {
    /**
     * Children in insertion order; getChildren copies them to a new array on every call.
     */
    final List<PsiElement> children = new ArrayList<>();

    @Override
    public String getName() {
      return "Tracing";
    }

    @Override
    public PsiElement[] getChildren() {
      return children.toArray(PsiElement.EMPTY_ARRAY);
    }
  }

  @Test
  void theRegisteredActionPushesTheChosenDeclarationsIntoTheirTargetClass() {
    List<PsiElement> added = new ArrayList<>();
    PsiClass foo = new PsiClass() {
      @Override
      public PsiFile getContainingFile() {
        return new PsiFile() { };
      }

      @Override
      public PsiElement add(PsiElement element) {
        added.add(element);
        return element;
      }
    };
    Aspect aspect = new Aspect();
    Itd log = new Itd("log", foo, aspect);
    aspect.children.add(log);

    // The action is found by its registered id.
    AnAction action = ActionManager.getInstance().getAction("AspectJ.PushIn");
    assertEquals("Push ITDs In", action.getTemplatePresentation().getText());
    // The event carries the project and the selection under the data keys "project" and
    // "psi.Element.array"; only the aspect is selected, not its member.
    action.actionPerformed(new AnActionEvent(Map.of("project", ProjectManager.getInstance().getDefaultProject(),
                                                    "psi.Element.array", new PsiElement[]{aspect})));
    // The target receives the member without its "Foo." prefix, and the declaration in the aspect
    // is deleted.
    assertEquals(List.of("void log() {}"), added.stream().map(PsiElement::getText).toList());
    assertTrue(log.deleted);
  }

  @Test
  void inTypeMembersWithAWritableTargetArePushedInAndTheRestAreConflicts() {
    PsiClass foo = targetClass("Foo", null);
    Aspect aspect = new Aspect();
    Itd pushed = new Itd("log", foo, aspect);
    Itd unresolved = new Itd("trace", null, aspect);
    aspect.children.add(pushed);
    aspect.children.add(unresolved);
    PsiFile file = new PsiFile() {
      @Override
      public PsiElement[] getChildren() {
        return new PsiElement[]{aspect};
      }
    };
    PushInProcessor processor = new PushInProcessor(ProjectManager.getInstance().getDefaultProject(), List.of(file), true);

    // Usages follow the aspect's child order: the member with a target first, then the one with no
    // target as a conflict.
    UsageInfo[] usages = processor.findUsages();
    assertEquals(2, usages.length);
    InterTypeUsageInfo usage = assertInstanceOf(InterTypeUsageInfo.class, usages[0]);
    assertSame(pushed, usage.getSource());
    assertSame(foo, usage.getTarget());
    ConflictUsageInfo conflict = assertInstanceOf(ConflictUsageInfo.class, usages[1]);
    assertSame(unresolved, conflict.getElement());
    // The message still names "Foo" although the target is null, because Itd's reference text is
    // fixed.
    assertEquals("The target type Foo of the inter-type declaration cannot be found", conflict.getMessage());

    // With a conflict no one confirms, nothing is moved.
    processor.run();
    assertFalse(pushed.deleted);
  }

  @Test
  void clashingMembersAndUsesOfMembersLeftInTheAspectAreConflicts() {
    Aspect aspect = new Aspect();
    PsiMethod existing = new PsiMethod() {
      @Override
      public PsiType getReturnType() {
        return null;
      }

      @Override
      public PsiParameterList getParameterList() {
        return () -> new com.intellij.psi.PsiParameter[0];
      }
    };
    // This target's findMethodBySignature returns existing for any pattern, so "log" meets a
    // member already there.
    Itd clash = new Itd("log", targetClass("Foo", existing), aspect);
    // The target class shows the inter-type member itself: that is no clash.
    Itd self = new Itd("trace", null, aspect);
    // Answers "trace" with the declaration itself, which the test expects not to count as a clash;
    // any other name finds nothing.
    PsiClass bar = new PsiClass() {
      @Override
      public PsiMethod findMethodBySignature(PsiMethod patternMethod, boolean checkBases) {
        return patternMethod.getName().equals("trace") ? self : null;
      }
    };
    // A helper of the aspect stays behind; a member pushed into the same class goes along.
    PsiElement helper = new PsiElement() {
      @Override
      public PsiElement getParent() {
        return aspect;
      }
    };
    Itd sibling = new Itd("start", bar, aspect);
    // trace uses start, which moves into the same class bar. stop uses helper, whose parent is the
    // aspect and which has no usage of its own to be pushed.
    self.uses.add(sibling);
    Itd usesHelper = new Itd("stop", bar, aspect);
    usesHelper.uses.add(helper);

    // Both checks add to this one map, keyed by the declaration in conflict, each with its
    // messages.
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();
    List<InterTypeUsageInfo> usages = List.of(new InterTypeUsageInfo(clash, clash.target), new InterTypeUsageInfo(self, bar),
                                              new InterTypeUsageInfo(sibling, bar), new InterTypeUsageInfo(usesHelper, bar));
    PushInConflictsUtil.checkNameConflicts(usages, conflicts);
    PushInConflictsUtil.checkReferenceConflicts(usages, conflicts);
    // Only clash and usesHelper have conflicts. self finds only itself in bar, and sibling, which
    // trace uses, goes along into bar.
    assertEquals(List.of(clash, usesHelper), new ArrayList<>(conflicts.keySet()));
    assertEquals(List.of("Class Foo already has a member named log"), new ArrayList<>(conflicts.get(clash)));
    assertEquals(List.of("The inter-type member uses helper, which stays in aspect Tracing"), new ArrayList<>(conflicts.get(usesHelper)));
  }

  @Test
  void thePushedMemberLosesItsTargetTypePrefix() {
    // No target or parent is given; the expected text comes from the declaration text alone with
    // "Foo." removed.
    assertEquals("void log() {}", PushInProcessingTask.getMemberText(new Itd("log", null, null)));
  }
}
