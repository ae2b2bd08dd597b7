/*
 * Builds a file-based index over RBS files that maps each declaration kind (class, constant,
 * interface, module, type alias) to the normalized fully qualified names declared in a file, and
 * offers two scoped lookups over it. The indexer walks the file's PSI, descending only into
 * member-owning elements and member lists, and appends each valid name to the list for its kind.
 * Each list is written as a count followed by the names, and read back as an immutable list.
 * containsValue and getAllValues both convert the caller's scope to a global one, then consume the
 * per-file lists through processValues.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.RbsFileType;
import com.intellij.lang.ruby.rbs.psi.RbsClassDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationMembers;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationRestrictedMembersOwner;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsModuleDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsPsiRecursiveVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumDataDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public final class RbsDeclarationFqnIndex extends FileBasedIndexExtension<RbsDeclarationFqnIndex.Type, List<Fqn>> {
  /**
   * Index keys: a file maps each kind to the list of names declared under it, and a kind with no
   * valid declaration gets no entry.
   */
  public enum Type {
    CLASS,
    CONSTANT,
    INTERFACE,
    MODULE,
    TYPE_ALIAS,
  }

  /**
   * Identifier under which the platform stores this index; the lookups below pass it to
   * processValues.
   */
  private static final ID<Type, List<Fqn>> KEY = ID.create("rbs.declaration.fqn");

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  @NotNull
  public DataIndexer<Type, List<Fqn>, FileContent> getIndexer() {
    return new DataIndexer<>() {
      @Override
      @NotNull
      public Map<Type, List<Fqn>> map(@NotNull FileContent content) {
        // Insertion-ordered map; an RBS file with no indexed declarations yields an empty map.
        Map<Type, List<Fqn>> data = new LinkedHashMap<>();

        content.getPsiFile().acceptChildren(new RbsPsiRecursiveVisitor() {
          @Override
          public void visitElement(@NotNull PsiElement element) {
            // Lets a long walk stop promptly when indexing is cancelled.
            ProgressManager.checkCanceled();
            // Any other element's subtree is skipped, so declarations below it are never indexed.
            if (element instanceof RbsDeclarationRestrictedMembersOwner || element instanceof RbsDeclarationMembers) {
              element.acceptChildren(this);
            }
          }

          @Override
          public void visitClassDeclarationElement(@NotNull RbsClassDeclarationElement declaration) {
            // Calls super before recording this name; the constant and type-alias visitors do not
            // call super.
            super.visitClassDeclarationElement(declaration);

            final Fqn fqn = declaration.getFqn().normalize();
            // INVALID is compared by identity, so a name is skipped only when normalize returns
            // that very instance.
            if (fqn == Fqn.INVALID) {
              return;
            }
            // merge stores a one-element list for the first name of a kind and concatenates later
            // ones, e.g. classes A then B give CLASS -> [A, B]; repeated names are kept, not
            // deduplicated.
            data.merge(Type.CLASS, List.of(fqn), ContainerUtil::concat);
          }

          @Override
          public void visitConstantDeclarationElement(@NotNull RbsConstantDeclarationElement declaration) {
            final Fqn fqn = declaration.getFqn().normalize();
            if (fqn == Fqn.INVALID) {
              return;
            }
            data.merge(Type.CONSTANT, List.of(fqn), ContainerUtil::concat);
          }

          @Override
          public void visitInterfaceDeclarationElement(@NotNull RbsInterfaceDeclarationElement declaration) {
            super.visitInterfaceDeclarationElement(declaration);

            final Fqn fqn = declaration.getFqn().normalize();
            if (fqn == Fqn.INVALID) {
              return;
            }
            data.merge(Type.INTERFACE, List.of(fqn), ContainerUtil::concat);
          }

          @Override
          public void visitModuleDeclarationElement(@NotNull RbsModuleDeclarationElement declaration) {
            super.visitModuleDeclarationElement(declaration);

            final Fqn fqn = declaration.getFqn().normalize();
            if (fqn == Fqn.INVALID) {
              return;
            }
            data.merge(Type.MODULE, List.of(fqn), ContainerUtil::concat);
          }

          @Override
          public void visitTypeDeclarationElement(@NotNull RbsTypeDeclarationElement declaration) {
            final Fqn fqn = declaration.getFqn().normalize();
            if (fqn == Fqn.INVALID) {
              return;
            }
            data.merge(Type.TYPE_ALIAS, List.of(fqn), ContainerUtil::concat);
          }
        });

        // Read-only view handed to the index.
        return Collections.unmodifiableMap(data);
      }
    };
  }

  @Override
  public FileBasedIndex.@NotNull InputFilter getInputFilter() {
    // Only files of the RBS file type reach the indexer.
    return new DefaultFileTypeSpecificInputFilter(RbsFileType.INSTANCE);
  }

  @Override
  @NotNull
  public KeyDescriptor<Type> getKeyDescriptor() {
    return new EnumDataDescriptor<>(Type.class);
  }

  @Override
  @NotNull
  public ID<Type, List<Fqn>> getName() {
    return KEY;
  }

  @Override
  @NotNull
  public DataExternalizer<List<Fqn>> getValueExternalizer() {
    return new DataExternalizer<>() {
      @Override
      public void save(@NotNull DataOutput out, @NotNull List<Fqn> fqns) throws IOException {
        // Format is the list size as an int, then each name via Fqn.serialize; read must consume
        // exactly this sequence.
        out.writeInt(fqns.size());
        for (Fqn fqn : fqns) {
          Fqn.serialize(fqn, out);
        }
      }

      @NotNull
      @Override
      public List<Fqn> read(@NotNull DataInput in) throws IOException {
        final List<Fqn> fqns = new ArrayList<>();
        for (int i = 0, size = in.readInt(); i < size; i++) {
          fqns.add(Fqn.deserialize(in));
        }
        // Returns an immutable copy, so callers cannot alter the list they receive.
        return List.copyOf(fqns);
      }
    };
  }

  @Override
  public int getVersion() {
    // Must be raised when the indexer output or the value format changes, so stored data is
    // rebuilt.
    return 1;
  }

  public static boolean containsValue(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Type type, @NotNull Fqn value) {
    // processValues needs a GlobalSearchScope, so the plain SearchScope is converted first.
    final GlobalSearchScope globalSearchScope = GlobalSearchScopeUtil.toGlobalSearchScope(searchScope, project);
    // Holder the lambda can set. With isFound false, compareAndSet(false, contains) always
    // succeeds: a miss leaves false and the processor returns true to continue, while a hit sets
    // true and the processor returns false to stop.
    final var isFound = new AtomicBoolean();
    // Keeps processing until a file containing the value is found
    FileBasedIndex.getInstance().processValues(
      KEY,
      type,
      null,
      (file, values) -> isFound.compareAndSet(false, values.contains(value)) && !isFound.get(),
      globalSearchScope
    );
    return isFound.get();
  }

  @NotNull
  public static Collection<Fqn> getAllValues(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull Type type) {
    final GlobalSearchScope globalSearchScope = GlobalSearchScopeUtil.toGlobalSearchScope(searchScope, project);
    // LinkedHashSet drops names declared in more than one file while keeping first-seen order.
    final Set<Fqn> result = new LinkedHashSet<>();
    FileBasedIndex.getInstance().processValues(
      KEY,
      type,
      null,
      (file, values) -> {
        ProgressManager.checkCanceled();
        result.addAll(values);
        // Returning true keeps processing every file in scope.
        return true;
      },
      globalSearchScope
    );
    return Collections.unmodifiableSet(result);
  }
}
