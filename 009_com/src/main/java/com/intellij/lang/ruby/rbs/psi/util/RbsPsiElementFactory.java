/*
 * Builds RBS PSI elements from strings. Each factory method fills a small RBS source template,
 * parses it into an in-memory file through createFile, and walks the tree with a recursive visitor
 * that stores the wanted node in a Ref. Prefixes such as "self." or "private" are chosen from the
 * enum arguments before the template is formatted. Most templates wrap the snippet in a class
 * Dummy body so that member syntax parses in context, while the constant, global and type
 * templates are top-level declarations. The element returned is a node inside that freshly parsed
 * file.
 */
package com.intellij.lang.ruby.rbs.psi.util;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.psi.RbsAliasMember;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeMember;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsConstDecl;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsExtendMember;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDecl;
import com.intellij.lang.ruby.rbs.psi.RbsIncludeMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsMethodType;
import com.intellij.lang.ruby.rbs.psi.RbsPrivateMember;
import com.intellij.lang.ruby.rbs.psi.RbsPsiFile;
import com.intellij.lang.ruby.rbs.psi.RbsPsiRecursiveVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsType;
import com.intellij.lang.ruby.rbs.psi.RbsVarTypeMember;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFileFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static factory methods; the private constructor keeps it from being instantiated.
 */
public final class RbsPsiElementFactory {
  /**
   * The four placeholders are prefix, name, prefix, target, so both sides of the alias share the
   * same singleton prefix.
   */
  private static final String DUMMY_ALIAS_MEMBER = "class Dummy\nalias %s%s %s%s\nend";
  /**
   * The first placeholder gets either "private" or an empty string on its own line ahead of the
   * attribute, followed by the declaration prefix and the name; the three attribute templates
   * differ only in the keyword.
   */
  private static final String DUMMY_ATTRIBUTE_ACCESSOR_MEMBER = "class Dummy\n%s\nattr_accessor %s%s: untyped\nend";
  private static final String DUMMY_ATTRIBUTE_READER_MEMBER = "class Dummy\n%s\nattr_reader %s%s: untyped\nend";
  private static final String DUMMY_ATTRIBUTE_WRITER_MEMBER = "class Dummy\n%s\nattr_writer %s%s: untyped\nend";
  private static final String DUMMY_CLASS_VARIABLE = "class Dummy\n@@%s: untyped\nend";
  private static final String DUMMY_CONSTANT = "%s: untyped";
  private static final String DUMMY_EXTEND_MEMBER = "class Dummy\nextend %s\nend";
  /**
   * The .rbs name is passed to createFileFromText together with RbsFileType, which picks the RBS
   * parser for the text.
   */
  private static final String DUMMY_FILENAME = "dummy.rbs";
  private static final String DUMMY_GLOBAL_VARIABLE = "$%s: untyped";
  private static final String DUMMY_INCLUDE_MEMBER = "class Dummy\ninclude %s\nend";
  /**
   * The prefix sits directly before the "@" sigil, so a singleton variable becomes "self.@name".
   */
  private static final String DUMMY_INSTANCE_VARIABLE = "class Dummy\n%s@%s: untyped\nend";
  private static final String DUMMY_METHOD_MEMBER = "class Dummy\n%s\ndef %s%s: -> untyped\nend";
  /**
   * The caller's text is placed after "def dummy:", so it must be a complete method type such as
   * "(Integer) -> String".
   */
  private static final String DUMMY_METHOD_TYPE = "class Dummy\ndef dummy: %s\nend";
  private static final String DUMMY_PRIVATE_MEMBER = "class Dummy\nprivate\nend";
  /**
   * The caller's type text is parsed as the declared type of a throwaway global, because a type
   * cannot stand alone at top level.
   */
  private static final String DUMMY_TYPE = "$dummy: %s";

  private RbsPsiElementFactory() {}

  public static @NotNull RbsAliasMember createAliasMember(
      final @NotNull Project project,
      final @NotNull RbsDeclarationType declarationType,
      final @NotNull String name,
      final @NotNull String targetName) {
    final Ref<RbsAliasMember> aliasRef = new Ref<>();
    // For a singleton declaration both names get "self."; for example, name "foo" and target "bar"
    // yield "alias self.foo self.bar" inside the dummy class.
    final String declarationPrefix = declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "self." : "";
    final String template = DUMMY_ALIAS_MEMBER.formatted(declarationPrefix, name, declarationPrefix, targetName);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitAliasMember(final @NotNull RbsAliasMember member) {
                // set overwrites on every call, so if more than one alias were visited the last
                // one would win; the template contains exactly one.
                aliasRef.set(member);
              }
            });
    return aliasRef.get();
  }

  public static @NotNull RbsAttributeMember createAttributeMember(
      final @NotNull Project project,
      final @NotNull RbsVisibility visibility,
      final @NotNull RbsAttributeType attributeType,
      final @NotNull RbsDeclarationType declarationType,
      final @NotNull String name) {
    final Ref<RbsAttributeMember> attributeRef = new Ref<>();
    // For example, PRIVATE_VISIBILITY, ATTRIBUTE_READER, a singleton declaration and name "x" give
    // "class Dummy\nprivate\nattr_reader self.x: untyped\nend". With public visibility an empty
    // line takes the place of "private".
    final String visibilityPrefix = visibility == RbsVisibility.PRIVATE_VISIBILITY ? "private" : "";
    final String declarationPrefix = declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "self." : "";
    // A switch expression over an enum has to be exhaustive, so adding an RbsAttributeType
    // constant without a matching case stops compilation here.
    final String template =
        switch (attributeType) {
          case ATTRIBUTE_ACCESSOR -> {
            yield DUMMY_ATTRIBUTE_ACCESSOR_MEMBER.formatted(visibilityPrefix, declarationPrefix, name);
          }
          case ATTRIBUTE_READER -> {
            yield DUMMY_ATTRIBUTE_READER_MEMBER.formatted(visibilityPrefix, declarationPrefix, name);
          }
          case ATTRIBUTE_WRITER -> {
            yield DUMMY_ATTRIBUTE_WRITER_MEMBER.formatted(visibilityPrefix, declarationPrefix, name);
          }
        };
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitAttributeMember(final @NotNull RbsAttributeMember member) {
                attributeRef.set(member);
              }
            });
    return attributeRef.get();
  }

  public static @NotNull RbsVarTypeMember createClassVariableMember(
      final @NotNull Project project, final @NotNull String name) {
    final Ref<RbsVarTypeMember> classVariableRef = new Ref<>();
    // The "@@" sigil comes from the template, so callers pass the bare name; "count" becomes
    // "@@count: untyped".
    final String template = DUMMY_CLASS_VARIABLE.formatted(name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitVarTypeMember(final @NotNull RbsVarTypeMember member) {
                classVariableRef.set(member);
              }
            });
    return classVariableRef.get();
  }

  public static @NotNull RbsConstDecl createConstantDeclaration(
      final @NotNull Project project, final @NotNull String name) {
    final Ref<RbsConstDecl> constantRef = new Ref<>();
    // The name becomes a top-level constant typed untyped; for example, "FOO" yields "FOO:
    // untyped".
    final String template = DUMMY_CONSTANT.formatted(name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitConstDecl(final @NotNull RbsConstDecl declaration) {
                constantRef.set(declaration);
              }
            });
    return constantRef.get();
  }

  public static @NotNull RbsPsiFile createFile(final @NotNull Project project, final @NotNull String text) {
    // The cast depends on RbsFileType producing an RbsPsiFile. The method is public, so callers
    // can also parse arbitrary RBS text with it.
    return (RbsPsiFile)
        PsiFileFactory.getInstance(project).createFileFromText(DUMMY_FILENAME, RbsFileType.INSTANCE, text);
  }

  public static @NotNull RbsGlobalDecl createGlobalVariableDeclaration(
      final @NotNull Project project, final @NotNull String name) {
    final Ref<RbsGlobalDecl> globalVariableRef = new Ref<>();
    // "$" is prepended, so the name is given without its sigil; "debug" becomes "$debug: untyped".
    final String template = DUMMY_GLOBAL_VARIABLE.formatted(name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitGlobalDecl(final @NotNull RbsGlobalDecl declaration) {
                globalVariableRef.set(declaration);
              }
            });
    return globalVariableRef.get();
  }

  public static @NotNull RbsVarTypeMember createInstanceVariableMember(
      final @NotNull Project project,
      final @NotNull RbsDeclarationType declarationType,
      final @NotNull String name) {
    final Ref<RbsVarTypeMember> instanceVariableRef = new Ref<>();
    final String declarationPrefix = declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "self." : "";
    // For example, a singleton declaration with "x" gives "self.@x: untyped" inside the dummy
    // class, while an instance declaration gives "@x: untyped".
    final String template = DUMMY_INSTANCE_VARIABLE.formatted(declarationPrefix, name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitVarTypeMember(final @NotNull RbsVarTypeMember member) {
                instanceVariableRef.set(member);
              }
            });
    return instanceVariableRef.get();
  }

  public static @NotNull RbsMethodMember createMethodMember(
      final @NotNull Project project,
      final @NotNull RbsVisibility visibility,
      final @NotNull RbsDeclarationType declarationType,
      final @NotNull String name) {
    final Ref<RbsMethodMember> methodRef = new Ref<>();
    final String declarationPrefix = declarationType == RbsDeclarationType.SINGLETON_DECLARATION ? "self." : "";
    // As in createAttributeMember, "private" is written on its own line before the def, otherwise
    // the line is left empty.
    final String modifier = visibility == RbsVisibility.PRIVATE_VISIBILITY ? "private" : "";
    // Every generated method has the placeholder signature "-> untyped"; only the name, prefix and
    // visibility come from the caller.
    final String template = DUMMY_METHOD_MEMBER.formatted(modifier, declarationPrefix, name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitMethodMember(final @NotNull RbsMethodMember member) {
                methodRef.set(member);
              }
            });
    return methodRef.get();
  }

  public static @NotNull RbsMethodType createMethodType(
      final @NotNull Project project, final @NotNull String text) {
    final Ref<RbsMethodType> methodTypeRef = new Ref<>();
    // Only the signature is supplied; the method name "dummy" is fixed by the template.
    final String template = DUMMY_METHOD_TYPE.formatted(text);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitMethodType(final @NotNull RbsMethodType methodType) {
                // setIfNull keeps the first method type reached, so any later match during the
                // walk does not replace it.
                methodTypeRef.setIfNull(methodType);
              }
            });
    return methodTypeRef.get();
  }

  public static @NotNull RbsType createType(final @NotNull Project project, final @NotNull String text) {
    final Ref<RbsType> typeRef = new Ref<>();
    // For example, "Array[Integer]" becomes "$dummy: Array[Integer]", and the visitor then picks
    // the declared type out of that global declaration.
    final String template = DUMMY_TYPE.formatted(text);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitType(final @NotNull RbsType type) {
                // keep the first visited type, ignoring nested ones
                typeRef.setIfNull(type);
              }
            });
    return typeRef.get();
  }

  public static @NotNull RbsPrivateMember createPrivateMember(final @NotNull Project project) {
    final Ref<RbsPrivateMember> privateRef = new Ref<>();
    // The text is fixed, so the result is always a bare private section marker inside the dummy
    // class.
    final String template = DUMMY_PRIVATE_MEMBER;
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitPrivateMember(final @NotNull RbsPrivateMember member) {
                privateRef.set(member);
              }
            });
    return privateRef.get();
  }

  public static @NotNull RbsIncludeMember createIncludeMember(
      final @NotNull Project project, final @NotNull String name) {
    final Ref<RbsIncludeMember> rbsIncludeMemberRef = new Ref<>();
    // The text after "include" is taken verbatim, so a caller may pass a qualified name or type
    // arguments along with the module name.
    final String template = DUMMY_INCLUDE_MEMBER.formatted(name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitIncludeMember(final @NotNull RbsIncludeMember member) {
                // setIfNull retains the first include member found, though the template holds only
                // one.
                rbsIncludeMemberRef.setIfNull(member);
              }
            });
    return rbsIncludeMemberRef.get();
  }

  public static @NotNull RbsExtendMember createExtendMember(
      final @NotNull Project project, final @NotNull String name) {
    final Ref<RbsExtendMember> rbsExtendMemberRef = new Ref<>();
    // Mirrors createIncludeMember with the "extend" keyword; "Foo" becomes "extend Foo" inside the
    // dummy class.
    final String template = DUMMY_EXTEND_MEMBER.formatted(name);
    createFile(project, template)
        .accept(
            new RbsPsiRecursiveVisitor() {
              @Override
              public void visitExtendMember(final @NotNull RbsExtendMember member) {
                rbsExtendMemberRef.setIfNull(member);
              }
            });
    return rbsExtendMemberRef.get();
  }
}
