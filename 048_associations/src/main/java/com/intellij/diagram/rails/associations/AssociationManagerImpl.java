/*
 * Builds a graph of the Rails app's model classes and their links, then answers queries on it. The
 * constructor runs initializeMaps, which first walks the models directory to collect classes
 * (addAllNodes/addNodes), keeping the first declaration of each qualified path in myFirstClassMap.
 * It then turns Rails and Mongoid associations, plus superclass links, into
 * AssociationRelationship edges (addAllEdges). Each edge is pairs with its reverse association
 * where one is found. Edges go into myRelationships and the per-class index myClass2Relationships
 * through registerEdge. getRelationships and getProperties read only this built state, and refresh
 * clears it all and rebuilds it from scratch.
 */
package com.intellij.diagram.rails.associations;

import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.roots.ModuleFileIndex;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.hash.HashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.associations.AssociatedItem;
import org.jetbrains.plugins.ruby.associations.Association;
import org.jetbrains.plugins.ruby.mongoid.MongoField;
import org.jetbrains.plugins.ruby.mongoid.MongoModel;
import org.jetbrains.plugins.ruby.mongoid.associations.MongoAssociation;
import org.jetbrains.plugins.ruby.mongoid.associations.MongoAssociationFactory;
import org.jetbrains.plugins.ruby.rails.associations.AssociationType;
import org.jetbrains.plugins.ruby.rails.associations.AssociationsParser;
import org.jetbrains.plugins.ruby.rails.associations.RailsAssociationFactory;
import org.jetbrains.plugins.ruby.rails.migrations.MigrationField;
import org.jetbrains.plugins.ruby.rails.model.ActiveRecordModel;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.jetbrains.plugins.ruby.ruby.codeInsight.RubyFQNUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.ClassModuleSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RObjectClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.holders.RContainer;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.holders.utils.RContainerUtil;

public class AssociationManagerImpl extends AssociationManager {
   /**
    * Used to assert that a RailsApp exists and, in internal mode, to log how long the build took.
    */
   private static final Logger LOG = Logger.getInstance("#org.jetbrains.plugins.ruby.rails.db.associationsEditor.model.AssociationDataModel");

   private final Module myModule;
   /**
    * Qualified path to the first RClass seen with that path; reopened declarations are not stored
    * here, so edge targets and superclass lookups all resolve to this one canonical class.
    */
   private Map<String,RClass> myFirstClassMap = new HashMap<String, RClass>();
   /**
    * Every class found under the models root, including each reopened declaration of the same
    * path; getModelClasses hands out this same list.
    */
   private List<RClass> myClasses = new ArrayList<RClass>();
   /**
    * Makes initializeMaps a no-op once a build has completed; refresh resets it to force a
    * rebuild.
    */
   private volatile boolean myInitialized = false;

   /**
    * All registered edges; getRelationships scans this collection linearly.
    */
   private Set<AssociationRelationship> myRelationships = new HashSet<AssociationRelationship>();

   /**
    * Index from a class to every edge where it is source or target; created in initializeMaps, so
    * it is non-null after construction.
    */
   private Map<RClass, List<AssociationRelationship>> myClass2Relationships;


    private final RailsApp myApp;
    private final AssociationsParser myAssociationsParser;

    /**
     * The whole graph is built eagerly here, so constructing the manager costs a full scan of the
     * models directory.
     */
    public AssociationManagerImpl(Module module) {
        myModule = module;
        myApp = RailsApp.fromModule(module);
        myAssociationsParser = AssociationsParser.getInstance(myModule);
        initializeMaps();
    }

    @NotNull
    public Collection<RClass> getModelClasses() {
        // Returns the live list, which refresh clears and refills in place.
        return myClasses;
    }

    /**
     * Merges migration columns, Mongoid fields and association names into one set, then sorts it
     * by name; association entries come from edges in both directions between rClass and every
     * known class.
     */
    public List<AssociationProperty> getProperties(final RClass rClass) {

        final HashSet<AssociationProperty> properties = new HashSet<AssociationProperty>();

        ActiveRecordModel model = ActiveRecordModel.fromClass(rClass);
        if (model != null) {
            final Collection<MigrationField> dbFields = model.getDBFields();
            if (dbFields != null) {
                for (MigrationField migrationField : dbFields) {
                    AssociationProperty property = new AssociationProperty(myModule, migrationField);
                    String dataType = migrationField.getDataType();
                    if (dataType != null) {
                        property.setDataType(dataType);
                        // Migration fields with no data type are dropped.
                        properties.add(property);
                    }
                }
            }
        }

        MongoModel mongoModel = MongoModel.fromClass(rClass);
        if (mongoModel != null) {
            List<MongoField> fields = mongoModel.getFields();
            for (MongoField field : fields) {
                AssociationProperty property = new AssociationProperty(myModule, field);
                properties.add(property);
            }
        }

        // Associations are either ways
        for (RClass aClass : myClasses) {

            List<AssociationRelationship> to = getRelationships(rClass, aClass);
            List<AssociationRelationship> from = getRelationships(aClass, rClass);
            // Safe to mutate because getRelationships always returns a fresh list.
            to.addAll(from);

            for (AssociationRelationship relationship : to) {
                Association association = relationship.getAssociation();
                // Inheritance edges carry a null association and are skipped here; so are
                // associations whose target did not resolve.
                if (association != null) {
                    AssociationProperty property = new AssociationProperty(myModule, association.getName());
                    AssociatedItem resolvedItem = association.getResolvedItem();

                    if (resolvedItem != null) {
                        RClass resolvedModel = resolvedItem.getRClass();
                        // The property type of an association is the simple name of the model it
                        // points at.
                        property.setDataType(resolvedModel.getName());
                        properties.add(property);
                    }
                }
            }
        }

        ArrayList<AssociationProperty> result = new ArrayList<AssociationProperty>(properties);
        Collections.sort(result, new Comparator<AssociationProperty>() {
            public int compare(AssociationProperty o1, AssociationProperty o2) {
                // Null entries or names compare as equal to anything, so they keep no defined
                // position.
                if (o1 == null || o2 == null || o1.getName() == null || o2.getName() == null) return 0;
                return o1.getName().compareTo(o2.getName());
            }
        });

        return result;
    }

    /**
     * Matches with isEquivalentTo rather than equals on both ends, and returns a new list in the
     * iteration order of myRelationships.
     */
    public List<AssociationRelationship> getRelationships(RClass source, RClass target) {
        ArrayList<AssociationRelationship> relationships = new ArrayList<AssociationRelationship>();

        for (AssociationRelationship edge : myRelationships) {
            if (source.isEquivalentTo(edge.getSourceClass()) && target.isEquivalentTo(edge.getTargetClass())) {
                relationships.add(edge);
            }
        }

        return relationships;
    }


    /**
     * The flag must be cleared before the call, otherwise initializeMaps would return at once and
     * leave everything empty.
     */
    public void refresh() {
        myClasses.clear();
        myFirstClassMap.clear();
        myClass2Relationships.clear();
        myRelationships.clear();
        myInitialized = false;
        initializeMaps();
    }

    private void initializeMaps() {
        if (myInitialized) {
            return;
        }
        LOG.assertTrue(myApp != null);

        // Fresh map and set instances replace the old ones; myClasses is not replaced and relies
        // on refresh having cleared it.
        myFirstClassMap = new HashMap<String, RClass>();
        myRelationships = new HashSet<AssociationRelationship>();
        myClass2Relationships = new HashMap<RClass, List<AssociationRelationship>>();

        final RailsApp app = RailsApp.fromModule(myModule);
        assert app != null;
        // If the app has no models root, addAllNodes returns at once and the graph stays empty.
        final VirtualFile root = app.getModelsRoot();

        long start = System.currentTimeMillis();
        // Progress runs indeterminate during node collection, then 0.1 for edges and 0.9 to just
        // under 1.0 for the deferred belongs_to edges.
        setProgress(-1, "Building nodes...");
        addAllNodes(root);
        setProgress(0.1, "Building edges...");
        addAllEdges();
        if (ApplicationManagerEx.getApplicationEx().isInternal()) {
            LOG.info("Creating association data model took " + (System.currentTimeMillis() - start) + " ms");
        }
        // Set only after both phases finish; if checkCanceled aborts the build, the flag stays
        // false.
        myInitialized = true;
    }

    private void addAllNodes(@Nullable final VirtualFile root) {
        if (root == null) return;

        // SKIP_ROOT leaves out the root itself; every file below it is loaded as PSI, and only
        // Ruby files contribute classes. Returning true keeps the walk descending.
        VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor(VirtualFileVisitor.SKIP_ROOT) {
            public boolean visitFile(@NotNull VirtualFile file) {
                ProgressManager.checkCanceled();
                if (!file.isDirectory()) {
                    PsiFile psiFile = PsiManager.getInstance(myModule.getProject()).findFile(file);
                    if (psiFile instanceof RFile) {
                        addNodes((RFile) psiFile);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Walks each class's associations once, pairing each with a reverse association and marking
     * consumed pairs, then adds deferred belongs_to edges and finally inheritance edges.
     */
    private void addAllEdges() {
        // When creating HAS_MANY edges, collect used inverse associations so they won't participate
        // in generation of BELONGS_TO edges
        final Set<Association> used = new HashSet<Association>();
        // Rails belongs_to associations with no resolved target when met; a has_one/has_many that
        // finds one as its reverse removes it again.
        final Set<Association> unusedBelongs = new HashSet<Association>();
        // Shared across the whole pass, so each class's set of partial declarations is computed
        // once.
        final Map<RClass,Set<RClass>> modelsCache = new HashMap<RClass, Set<RClass>>();

        // Marks both sides as used, so the reverse is skipped when its own class comes up later
        // and does not get a second, opposite edge.
        PairConsumer<Association,Association> hasOneOrManyAction = new PairConsumer<Association, Association>() {
            public void consume(Association association, Association reverseAssociation) {
                used.add(association);
                if (reverseAssociation != null) {
                    used.add(reverseAssociation);
                    unusedBelongs.remove(reverseAssociation);
                }
            }
        };

        // Same as above, but HABTM reverses are never in unusedBelongs, so nothing is removed
        // there.
        PairConsumer<Association,Association> habtmAction = new PairConsumer<Association, Association>() {
            public void consume(Association association, Association reverseAssociation) {
                used.add(association);
                if (reverseAssociation != null) {
                    used.add(reverseAssociation);
                }
            }
        };

        for (RClass rClass : myClasses) {
            // The class plus its partial declarations in module content; conditions test targets
            // against this set.
            Set<RClass> models = getMyDeclarations(rClass, modelsCache);
            final Condition<Association> habtmCondition = createHABTMCondition(models);
            for (Association association : myAssociationsParser.getAllAssociations(rClass)) {
                ProgressManager.checkCanceled();

                // Only Rails and Mongoid associations produce edges here; associations from any
                // other factory are ignored.
                if (association.getFactory() == RailsAssociationFactory.getInstance()) {
                    // Already consumed as the reverse side of an earlier edge.
                    if (used.contains(association)) {
                        continue;
                    }
                    // Built per association because it captures that association's type, through
                    // model and :as option.
                    final Condition<Association> associationCondition = createHasOneOrManyCondition(models, association);
                    final AssociationType type = association.getType();
                    if (type == AssociationType.HAS_AND_BELONGS_TO_MANY) {
                        createEdgeForHas(rClass, association, habtmCondition, habtmAction, modelsCache);
                    } else if (type == AssociationType.HAS_MANY || type == AssociationType.HAS_ONE) {
                        createEdgeForHas(rClass, association, associationCondition, hasOneOrManyAction, modelsCache);
                    } else if (type == AssociationType.BELONGS_TO) {
                        final AssociatedItem resolvedItem = association.getResolvedItem();
                        if (resolvedItem != null) {
                            // If the target or one of its ancestors has an association matching
                            // associationCondition, no edge is made here; otherwise
                            // createEdgeForHas builds one, searching for a reverse only with the
                            // HABTM condition.
                            Association reverseAssociation = findReverseRec(associationCondition, modelsCache, resolvedItem.getRClass(), new HashSet<RClass>());
                            if (reverseAssociation == null) {
                                createEdgeForHas(rClass, association, habtmCondition, habtmAction, modelsCache);
                            }
                        } else {
                            // Unresolved targets are deferred to the loop after the main pass.
                            unusedBelongs.add(association);
                        }
                    }
                } else if (association.getFactory() == MongoAssociationFactory.getInstance()) {
                    // The cast relies on the factory check above.
                    createMongoEdge((MongoAssociation) association);
                }
            }
        }

        // Counts entries processed, for the progress fraction below.
        double i = 0;
        for (Association belongs : unusedBelongs) {
            final AssociatedItem model = belongs.getItem();
            AssociatedItem resolvedModel = belongs.getResolvedItem();
            if (resolvedModel != null && model != null) {
                // Deferred edges carry no reverse association.
                AssociationRelationship edge = new AssociationRelationship(model.getRClass(), resolvedModel.getRClass(), belongs, null);
                registerEdge(edge);
            }
            // With 4 entries this gives 0.9, 0.925, 0.95, 0.975; the loop body only runs when the
            // set is non-empty, so the size is never zero here.
            double progress = 0.9 + (i / unusedBelongs.size()) * 0.1;
            setProgress(progress, "Finishing edges...");
            i++;
        }


        // Runs last, after every association edge has been registered.
        addInheritanceEdges();
    }

    /**
     * Only embedded_in associations with a resolved target qualify. One edge from the embedded
     * model to the embedding one is made for each embeds_one/embeds_many on the target that
     * resolves back to this model.
     */
    private void createMongoEdge(MongoAssociation association) {
        AssociatedItem item = association.getItem();
        AssociatedItem resolvedItem = association.getResolvedItem();
        if (resolvedItem == null || association.getType() != AssociationType.EMBEDDED_IN) {
            return;
        }

        List<Association> reverseAssociations = resolvedItem.getAssociations();
        for (Association reverseAssociation : reverseAssociations) {
            if (item.equals(reverseAssociation.getResolvedItem())
                    && (reverseAssociation.getType() == AssociationType.EMBEDS_ONE || reverseAssociation.getType() == AssociationType.EMBEDS_MANY)) {
                AssociationRelationship relationship = new AssociationRelationship(item.getRClass(), resolvedItem.getRClass(), association, reverseAssociation);
                registerEdge(relationship);
            }
        }
    }

    /**
     * One edge from child to parent per class whose superclass resolves through myFirstClassMap; a
     * superclass declared outside the models root yields no edge.
     */
    private void addInheritanceEdges() {
       for (RClass rClass : myClasses) {
           RClass parentClazz = getSuperClass(rClass);

           if (parentClazz != null) {
               AssociationRelationship edge = new AssociationRelationship(rClass, parentClazz, null, null);
               registerEdge(edge);
           }
       }
   }

   @Nullable
   private RClass getSuperClass(RClass typeDefinition) {
       final Symbol symbol = SymbolUtil.getSymbolByContainer(typeDefinition);
       if (!(symbol instanceof ClassModuleSymbol)) return null;
       final Symbol superClassSymbol = ((ClassModuleSymbol) symbol).getSuperClassSymbol(null);

       FQN fullName = superClassSymbol != null ? superClassSymbol.getFQNWithNesting() : FQN.INVALID;
       return myFirstClassMap.get(fullName.getFullPath());
   }


   /**
    * Does nothing when no progress indicator is running; a negative value switches the indicator
    * to indeterminate mode.
    */
   private static void setProgress(double progress, @Nullable final String text) {
       ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
       if (progressIndicator != null) {
           if (progress < 0) {
               progressIndicator.setIndeterminate(true);
           } else {
               progressIndicator.setIndeterminate(false);
               progressIndicator.setFraction(progress);
           }
           progressIndicator.setText(text);
       }
   }

   /**
    * Accepts only a has_and_belongs_to_many whose target is one of the given model declarations.
    */
   private static Condition<Association> createHABTMCondition(final Set<RClass> models) {
       return new Condition<Association>() {
           public boolean value(Association o) {
               AssociatedItem resolvedItem = o.getResolvedItem();
               return resolvedItem != null && models.contains(resolvedItem.getRClass()) && o.getType() == AssociationType.HAS_AND_BELONGS_TO_MANY;
           }
       };
   }

   /**
    * A candidate reverse must point back at one of the models, either as a belongs_to or with the
    * same type and the same non-null through model (compared by reference). Otherwise, when the
    * association has :as, it must be a polymorphic belongs_to with that name; for example,
    * has_many :comments, as: :commentable matches belongs_to :commentable, polymorphic: true.
    */
   private static Condition<Association> createHasOneOrManyCondition(final Set<RClass> models, final Association association) {
       return new Condition<Association>() {
           public boolean value(Association o) {
               final AssociatedItem resolvedItem = o.getResolvedItem();
               if (resolvedItem != null) {
                   if (models.contains(resolvedItem.getRClass())) {
                       // && binds tighter than ||, so any belongs_to pointing back matches
                       // whatever its through model is.
                       return o.getType() == AssociationType.BELONGS_TO || o.getType() == association.getType() &&
                                o.getThroughModel() != null && o.getThroughModel() == association.getThroughModel();
                   } else {
                       String as = association.getAs();
                       if (as != null) {
                           return o.getType() == AssociationType.BELONGS_TO && o.isPolymorphic() && Comparing.strEqual(o.getName(), as);
                       }
                   }
               }
               return false;
           }
       };
   }

   /**
    * Returns the class together with its other partial declarations found by qualified name,
    * leaving out non-class containers, edge Rails files and files outside module content. Results
    * are cached per class; a null class gives an empty set that is not cached.
    */
   private Set<RClass> getMyDeclarations(RClass typeDefinition, Map<RClass,Set<RClass>> cache) {
       if (typeDefinition == null) return Collections.emptySet();

       Set<RClass> models = cache.get(typeDefinition);
       if (models != null) {
           return models;
       }

       final Set<RClass> partials = new HashSet<RClass>();
       final Collection<RContainer> classes = RubyFQNUtil.getFQNBasedPartialDeclarations(typeDefinition, false, null);

       partials.add(typeDefinition);
       for (RContainer aClass : classes) {
           final PsiFile file = aClass.getContainingFile();
           final ModuleFileIndex index = ModuleRootManager.getInstance(myModule).getFileIndex();
           final VirtualFile vFile = file.getVirtualFile();
           if (aClass instanceof RClass && !myApp.isEdgeRailsFile(file) && vFile != null && index.isInContent(vFile)) {
               partials.add((RClass) aClass); 
           }
       }

       cache.put(typeDefinition, partials);
       return partials;
   }

   /**
    * Edges always point at the canonical first class of the target path, and no edge is made if
    * that path was never collected. postAddAction still runs whenever a reverse is found, even
    * when no edge was registered.
    */
   private void createEdgeForHas(final RClass rClass, Association association, Condition<Association> condition, PairConsumer<Association, Association> postAddAction,
                                 final Map<RClass,Set<RClass>> modelsCache) {
       AssociatedItem resolvedItem = association.getResolvedItem();

       if (resolvedItem != null) {
           RClass resolvedClass = resolvedItem.getRClass();
           final Association reverseAssociation = findReverseRec(condition, modelsCache, resolvedClass, new HashSet<RClass>());

           final Symbol symbol = SymbolUtil.getSymbolByContainer(resolvedClass);
           final FQN fqn = symbol != null ? symbol.getFQNWithNesting() : resolvedClass.getFQN();
           RClass first = myFirstClassMap.get(fqn.getFullPath());
           if (first != null) {
               AssociationRelationship edge = new AssociationRelationship(rClass, first, association, reverseAssociation);
               registerEdge(edge);
           }

           if (reverseAssociation != null) {
               postAddAction.consume(association, reverseAssociation);
           }
       }
   }

   @Nullable
   private Association findReverseRec(final Condition<Association> condition, final Map<RClass,Set<RClass>> modelsCache, final RClass resolvedModel, final Set<RClass> visited) {
       visited.add(resolvedModel);
       final Set<RClass> classes = getMyDeclarations(resolvedModel, modelsCache);
       final Association reverseAssociation = findReverse(condition, classes);
       if (reverseAssociation == null && classes.size() > 0) {
           // The superclass is taken from whichever declaration the set yields first.
           final RClass cl = classes.iterator().next();
           final RClass superClass = getSuperClass(cl);
           if (!visited.contains(superClass)) {
               return findReverseRec(condition, modelsCache, superClass, visited);
           }
       }
       return reverseAssociation;
    }

   @Nullable
   private Association findReverse(final Condition<Association> condition, Set<RClass> classes) {
       for (RClass current : classes) {
           final Association reverseAssociation = ContainerUtil.find(myAssociationsParser.getAllAssociations(current), condition);
           if (reverseAssociation != null) {
               return reverseAssociation;
           }
       }
       return null;
   }

    /**
     * Indexes the edge under both endpoints, but only once for a self-referencing edge, so its
     * class does not list it twice.
     */
    private void registerEdge(AssociationRelationship relationship) {

       addRelationshipToMap(relationship, relationship.getSourceClass(), myClass2Relationships);
       if (!relationship.getSourceClass().equals(relationship.getTargetClass()))
           addRelationshipToMap(relationship, relationship.getTargetClass(), myClass2Relationships);

       myRelationships.add(relationship);
    }

    /**
     * Creates the per-class list lazily on first use.
     */
    private static void addRelationshipToMap(AssociationRelationship edge, RClass key, Map<RClass, List<AssociationRelationship>> map) {
       List<AssociationRelationship> relationships = map.get(key);
       if (relationships == null) {
           relationships = new ArrayList<AssociationRelationship>();
           map.put(key, relationships);
       }
       relationships.add(edge);
    }

    /**
     * Collects top-level classes of a container and recurses into nested ones; instances of
     * RObjectClass are skipped.
     */
    private void addNodes(RContainer container) {
        for (RClass clazz : RContainerUtil.getTopLevelClasses(container)) {

            if (clazz == null || clazz instanceof RObjectClass) continue;

            Symbol symbol = SymbolUtil.getSymbolByContainer(clazz);
            FQN fqn = symbol != null ? symbol.getFQNWithNesting() : clazz.getFQN();
            String fqnPath = fqn.getFullPath();
            RClass first = myFirstClassMap.get(fqnPath);
            // A reopened declaration is listed but not mapped, and its nested classes are not
            // walked again.
            if (first != null) {
                myClasses.add(clazz);
            } else {
                myFirstClassMap.put(fqnPath, clazz);
                myClasses.add(clazz);
                addNodes(clazz);
            }
        }

    }
}
