/*
 * Builds and caches id-keyed registries of a model's class_630 parts, so each part can be
 * addressed by a slash-separated path id such as "head/eye". Renderer lookups unwrap the model
 * through accessor interfaces. buildRegistry then reads each part's children map by reflection,
 * starting from parts that no other part lists as a child, and records ids, parents and children
 * in insertion order. For a living renderer whose model id path is "breeze", the base model and
 * each feature model are built separately and merged under prefixes such as "wind" and "eyes". For
 * other living renderers, feature parts are attached to matching ids of the base registry instead.
 * Registries are cached per model object in weak maps and reused only while the requested model id
 * matches.
 */
package com.ralrilio.client.model;

import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.AbstractBoatEntityRendererAccessor;
import com.ralrilio.mixin.EndCrystalEntityRendererAccessor;
import com.ralrilio.mixin.EnderDragonEntityRendererAccessor;
import com.ralrilio.mixin.LivingEntityRendererAccessor;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_10262;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.class_892;
import net.minecraft.class_895;
import net.minecraft.class_897;
import net.minecraft.class_922;

public final class MobModelPartRegistryManager
{
    /**
     * Weak keys let an entry drop once the model object is otherwise unreferenced; a cached value
     * is returned only for the same model id it was built with.
     */
    private static final Map<class_3879, MobModelPartRegistry> REGISTRY_BY_MODEL = new WeakHashMap<>();
    /**
     * Marks that the registry cached for a model is the merged breeze form, so the breeze path
     * never returns a plain registry cached for the same model and id.
     */
    private static final Map<class_3879, Boolean> BREEZE_MERGED_BY_MODEL = new WeakHashMap<>();
    /**
     * Keyed by feature class; a stored null records that the hierarchy has no instance field of a
     * class_3879 type.
     */
    private static final Map<Class<?>, Field> FEATURE_MODEL_FIELD_CACHE = new WeakHashMap<>();
    // Named and intermediary names of the model part's children map
    private static final String[] CHILDREN_FIELD_NAMES = {"children", "field_3661"};
    /**
     * Null until getChildrenField succeeds, so a failed search is repeated on each later call.
     */
    private static Field childrenField;

    private MobModelPartRegistryManager()
    {
    }

    /**
     * Dispatches on renderer kind: living renderers use the accessor's model plus its feature
     * list, the class_895, class_892 and class_10262 renderers use their single model, and any
     * other renderer yields null.
     */
    public static MobModelPartRegistry getRegistry(String modelId, class_897<?, ?> renderer)
    {
        if (renderer == null || modelId == null || modelId.isBlank())
        {
            return null;
        }

        if (renderer instanceof class_922<?, ?, ?> livingRenderer)
        {
            LivingEntityRendererAccessor accessor = (LivingEntityRendererAccessor) livingRenderer;
            class_583<?> model = accessor.ralrilio$getModel();
            // A cached breeze registry is reused only if it came from the merge for the same id;
            // otherwise the merge is rebuilt and cached with the flag set.
            if (isBreezeModelId(modelId))
            {
                MobModelPartRegistry cached = REGISTRY_BY_MODEL.get(model);
                if (cached != null && modelId.equals(cached.getModelId())
                    && Boolean.TRUE.equals(BREEZE_MERGED_BY_MODEL.get(model)))
                {
                    return cached;
                }

                MobModelPartRegistry merged = buildBreezeMergedRegistry(modelId, model, accessor.ralrilio$getFeatures());
                if (merged != null)
                {
                    REGISTRY_BY_MODEL.put(model, merged);
                    BREEZE_MERGED_BY_MODEL.put(model, Boolean.TRUE);
                    return merged;
                }

                // When the merge yields null the flag is cleared, so a plain registry cached next
                // for this model is not taken for a merged one, and control falls through to the
                // plain path.
                BREEZE_MERGED_BY_MODEL.remove(model);
            }

            MobModelPartRegistry registry = getRegistry(modelId, model);
            if (registry != null)
            {
                // This runs on every call, including when the registry came from the cache, so
                // feature parts are registered again each time.
                registerFeatureModelParts(registry, accessor.ralrilio$getFeatures());
            }
            return registry;
        }

        if (renderer instanceof class_895 enderDragonRenderer)
        {
            class_3879 model = ((EnderDragonEntityRendererAccessor) enderDragonRenderer).ralrilio$getModel();
            return getRegistry(modelId, model);
        }

        if (renderer instanceof class_892 endCrystalRenderer)
        {
            class_3879 model = ((EndCrystalEntityRendererAccessor) endCrystalRenderer).ralrilio$getModel();
            return getRegistry(modelId, model);
        }

        if (renderer instanceof class_10262 boatRenderer)
        {
            class_3879 model = ((AbstractBoatEntityRendererAccessor) boatRenderer).ralrilio$invokeGetModel();
            return getRegistry(modelId, model);
        }

        return null;
    }

    /**
     * Plain lookup keyed by model object. A null build is not cached, so a model with no parts is
     * rebuilt on every request.
     */
    public static MobModelPartRegistry getRegistry(String modelId, class_3879 model)
    {
        if (model == null || modelId == null || modelId.isBlank())
        {
            return null;
        }

        MobModelPartRegistry cached = REGISTRY_BY_MODEL.get(model);
        if (cached != null && modelId.equals(cached.getModelId()))
        {
            return cached;
        }

        MobModelPartRegistry built = buildRegistry(modelId, model);
        if (built != null)
        {
            REGISTRY_BY_MODEL.put(model, built);
        }

        return built;
    }

    /**
     * Returns null for player models, for ids failing the field_41177 check, without a client or
     * entity render dispatcher, when the renderer is not an RalriLioRenderer, or when no model
     * entity is available.
     */
    public static MobModelPartRegistry getRegistryForNpc(RalriLioEntity npc)
    {
        if (npc == null)
        {
            return null;
        }

        // isPlayerModel also reports true when the data or its model is missing, which ends the
        // lookup here.
        RalriLioData data = npc.getData();
        if (isPlayerModel(data))
        {
            return null;
        }

        String modelId = data.model().entityId();
        if (modelId == null || modelId.isBlank())
        {
            return null;
        }

        class_2960 entityTypeId = class_2960.method_12829(modelId);
        if (entityTypeId == null || !class_7923.field_41177.method_10250(entityTypeId))
        {
            return null;
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1561() == null)
        {
            return null;
        }

        // The NPC's own renderer must be a RalriLioRenderer, which supplies a separate model
        // entity of the configured type and variant. The registry is then taken from that entity's
        // renderer, not the NPC's.
        class_897<?, ?> npcRenderer = client.method_1561().method_3953(npc);
        if (!(npcRenderer instanceof RalriLioRenderer ralriLioRenderer))
        {
            return null;
        }

        String modelVariant = data.model() != null ? data.model().entityVariant() : "";
        class_1297 modelEntity = ralriLioRenderer.getOrCreateModelEntity(npc, entityTypeId, modelVariant);
        if (modelEntity == null)
        {
            return null;
        }

        class_897<?, ?> modelRenderer = client.method_1561().method_3953(modelEntity);
        return getRegistry(modelId, modelRenderer);
    }

    /**
     * Example: parts [body, head, arm], where body's children map holds "head" and "arm". Head and
     * arm are children, so body is the only root and gets id "root", and its children get "head"
     * and "arm" with parent "root". Two unparented parts would instead become "root1" and "root2",
     * with children "root1/head" and so on.
     */
    private static MobModelPartRegistry buildRegistry(String modelId, class_3879 model)
    {
        if (model == null)
        {
            return null;
        }

        List<class_630> allParts = model.method_63513();
        if (allParts == null || allParts.isEmpty())
        {
            return null;
        }

        // Identity maps and sets compare parts by object, so two parts that happen to be equal
        // still get separate nodes.
        Map<class_630, Map<String, class_630>> childCache = new IdentityHashMap<>();
        Set<class_630> childParts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_630 part : allParts)
        {
            if (part == null)
            {
                continue;
            }
            Map<String, class_630> children = resolveChildren(part);
            childCache.put(part, children);
            for (class_630 child : children.values())
            {
                if (child != null)
                {
                    childParts.add(child);
                }
            }
        }

        // Parts that are nobody's child are the roots of the hierarchy
        List<class_630> rootParts = new ArrayList<>();
        for (class_630 part : allParts)
        {
            if (part != null && !childParts.contains(part))
            {
                rootParts.add(part);
            }
        }

        // If every part is someone's child, as in a cycle, the first listed part is used as the
        // only root.
        if (rootParts.isEmpty())
        {
            rootParts.add(allParts.get(0));
        }

        boolean multiRoot = rootParts.size() > 1;
        Map<String, class_630> partsById = new LinkedHashMap<>();
        Map<class_630, String> idByPart = new IdentityHashMap<>();
        Map<String, String> parentMap = new LinkedHashMap<>();
        Map<String, List<String>> childrenMap = new LinkedHashMap<>();
        List<String> roots = new ArrayList<>();

        int rootIndex = 0;
        for (class_630 root : rootParts)
        {
            if (root == null)
            {
                continue;
            }

            String rootName;
            if (multiRoot)
            {
                rootIndex++;
                rootName = "root" + rootIndex;
            }
            else
            {
                rootName = "";
            }

            String rootPrefix = rootName;
            if (multiRoot)
            {
                addNode(rootPrefix, null, root, partsById, idByPart, parentMap, childrenMap);
                roots.add(rootPrefix);
            }
            else
            {
                // In single-root mode the root id is always "root", but its direct children get
                // bare names rather than "root/name"; deeper parts get "parent/name" from
                // traverse, for example "head/eye".
                addNode("root", null, root, partsById, idByPart, parentMap, childrenMap);
                if (!roots.contains("root"))
                {
                    roots.add("root");
                }
            }

            // Holds only the parts on the current path from this root, which is what stops cycles
            // from recursing forever.
            Set<class_630> ancestors = Collections.newSetFromMap(new IdentityHashMap<>());
            ancestors.add(root);
            Map<String, class_630> children = childCache.getOrDefault(root, resolveChildren(root));
            if (children.isEmpty())
            {
                continue;
            }

            for (Map.Entry<String, class_630> entry : children.entrySet())
            {
                String name = entry.getKey();
                class_630 child = entry.getValue();
                if (name == null || name.isBlank() || child == null)
                {
                    continue;
                }

                String parentId = rootPrefix.isEmpty() ? "root" : rootPrefix;
                if (ancestors.contains(child))
                {
                    continue;
                }

                // resolveChildId changes the id when it clashes with the parent id or with an id
                // already taken elsewhere.
                String childId = resolveChildId(rootPrefix.isEmpty() ? name : rootPrefix + "/" + name, parentId, name, partsById);
                addNode(childId, parentId, child, partsById, idByPart, parentMap, childrenMap);
                ancestors.add(child);
                // Adding before and removing after the recursive call keeps the set equal to the
                // current path. A part reached by two paths is visited twice under two ids, and
                // idByPart ends up holding the later one.
                traverse(child, childId, childCache, partsById, idByPart, parentMap, childrenMap, ancestors);
                ancestors.remove(child);
            }
        }

        return MobModelPartRegistry.create(modelId, partsById, idByPart, parentMap, childrenMap, roots);
    }

    /**
     * The base model always contributes with an empty prefix, and each feature adds at most one
     * contribution per prefix. With no usable feature, the result is the same as a plain
     * buildRegistry.
     */
    private static MobModelPartRegistry buildBreezeMergedRegistry(String modelId, class_3879 baseModel, List<?> features)
    {
        if (baseModel == null)
        {
            return null;
        }

        List<ModelContribution> contributions = new ArrayList<>();
        contributions.add(new ModelContribution("", baseModel));
        if (features != null)
        {
            for (Object feature : features)
            {
                addBreezeFeatureContribution(contributions, feature);
            }
        }

        if (contributions.size() <= 1)
        {
            return buildRegistry(modelId, baseModel);
        }

        return mergeRegistries(modelId, contributions);
    }

    /**
     * For each feature model, builds a throwaway registry that is never cached and maps each of
     * its ids onto the base registry. An exact id match is tried first; otherwise the first base
     * id in depth-first order that ends in "/" plus the id is used. Example: probe "eye" with base
     * "head/eye" maps there. Probe ids with no match are dropped.
     */
    private static void registerFeatureModelParts(MobModelPartRegistry registry, List<?> features)
    {
        if (registry == null || features == null || features.isEmpty())
        {
            return;
        }

        for (Object feature : features)
        {
            if (feature == null)
            {
                continue;
            }

            class_3879 featureModel = resolveFeatureModel(feature);
            if (featureModel == null)
            {
                continue;
            }

            MobModelPartRegistry probe = buildRegistry("__feature_probe__", featureModel);
            if (probe == null)
            {
                continue;
            }

            for (String probeId : collectNodeOrder(probe))
            {
                if (probeId == null || probeId.isBlank())
                {
                    continue;
                }

                class_630 featurePart = probe.getPart(probeId);
                if (featurePart == null)
                {
                    continue;
                }

                if (registry.hasPart(probeId))
                {
                    registry.registerFeaturePart(featurePart, probeId);
                    continue;
                }

                String suffix = "/" + probeId;
                for (String baseId : collectNodeOrder(registry))
                {
                    if (baseId != null && baseId.endsWith(suffix))
                    {
                        registry.registerFeaturePart(featurePart, baseId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A feature is skipped if it has no model, no recognised prefix, or a prefix already taken, so
     * a second "wind" feature adds nothing.
     */
    private static void addBreezeFeatureContribution(List<ModelContribution> contributions, Object feature)
    {
        if (contributions == null || feature == null)
        {
            return;
        }

        class_3879 model = resolveFeatureModel(feature);
        if (model == null)
        {
            return;
        }

        String prefix = resolveBreezeFeaturePrefix(feature, model);
        if (prefix == null || hasContributionPrefix(contributions, prefix))
        {
            return;
        }

        contributions.add(new ModelContribution(prefix, model));
    }

    /**
     * A blank prefix never counts as taken, so the base model's empty prefix cannot block
     * anything.
     */
    private static boolean hasContributionPrefix(List<ModelContribution> contributions, String prefix)
    {
        if (contributions == null || prefix == null || prefix.isBlank())
        {
            return false;
        }

        for (ModelContribution contribution : contributions)
        {
            if (contribution != null && prefix.equals(contribution.prefix()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the class simple name first, with "wind" checked before "eye", so a name containing
     * both gives "wind". Otherwise it builds a probe and looks for a "wind_body" or "eyes" part;
     * null means the feature is not merged.
     */
    private static String resolveBreezeFeaturePrefix(Object feature, class_3879 model)
    {
        if (feature != null)
        {
            String simpleName = feature.getClass().getSimpleName();
            if (simpleName != null && !simpleName.isBlank())
            {
                String lower = simpleName.toLowerCase(Locale.ROOT);
                if (lower.contains("wind"))
                {
                    return "wind";
                }

                if (lower.contains("eye"))
                {
                    return "eyes";
                }
            }
        }

        // Fall back to the part names when the class name gives no hint
        MobModelPartRegistry probe = buildRegistry("__breeze_feature_probe__", model);
        if (probe == null)
        {
            return null;
        }

        if (hasPartExactOrSuffix(probe, "wind_body"))
        {
            return "wind";
        }

        if (hasPartExactOrSuffix(probe, "eyes"))
        {
            return "eyes";
        }

        return null;
    }

    /**
     * Matches either an id equal to the given one or one ending in "/" plus it, so "eyes" matches
     * "head/eyes" but not "noeyes".
     */
    private static boolean hasPartExactOrSuffix(MobModelPartRegistry registry, String id)
    {
        if (registry == null || id == null || id.isBlank())
        {
            return false;
        }

        if (registry.hasPart(id))
        {
            return true;
        }

        String suffix = "/" + id;
        for (String candidate : collectNodeOrder(registry))
        {
            if (candidate != null && candidate.endsWith(suffix))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The field is tried by name "breezeModel", then "model", then the first instance field of a
     * class_3879 type. A value of any other type, or an access failure, gives null.
     */
    private static class_3879 resolveFeatureModel(Object feature)
    {
        if (feature == null)
        {
            return null;
        }

        Class<?> type = feature.getClass();
        Field known = findDeclaredField(type, "breezeModel");
        if (known == null)
        {
            known = findDeclaredField(type, "model");
        }
        if (known == null)
        {
            known = findFirstModelField(type);
        }
        if (known == null)
        {
            return null;
        }

        try
        {
            Object value = known.get(feature);
            return value instanceof class_3879 model ? model : null;
        }
        catch (IllegalAccessException ignored)
        {
            return null;
        }
    }

    /**
     * Searches the subclass before its superclasses, so the nearest declaration of the name wins.
     * If makeAccessible fails silently, the later get may throw IllegalAccessException, which
     * resolveFeatureModel catches.
     */
    private static Field findDeclaredField(Class<?> type, String name)
    {
        if (type == null || name == null || name.isBlank())
        {
            return null;
        }

        Class<?> current = type;
        while (current != null)
        {
            try
            {
                Field field = current.getDeclaredField(name);
                makeAccessible(field);
                return field;
            }
            catch (NoSuchFieldException ignored)
            {
                current = current.getSuperclass();
            }
        }

        return null;
    }

    private static Field findFirstModelField(Class<?> type)
    {
        if (type == null)
        {
            return null;
        }

        // Misses are cached as null so the class hierarchy is scanned only once
        if (FEATURE_MODEL_FIELD_CACHE.containsKey(type))
        {
            return FEATURE_MODEL_FIELD_CACHE.get(type);
        }

        // Subclass fields are checked before superclass fields; within one class the order is
        // whatever getDeclaredFields returns.
        for (Class<?> current = type; current != null; current = current.getSuperclass())
        {
            for (Field field : current.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()))
                {
                    continue;
                }

                if (class_3879.class.isAssignableFrom(field.getType()))
                {
                    makeAccessible(field);
                    FEATURE_MODEL_FIELD_CACHE.put(type, field);
                    return field;
                }
            }
        }

        FEATURE_MODEL_FIELD_CACHE.put(type, null);
        return null;
    }

    /**
     * Any runtime exception from setAccessible is swallowed, so callers learn of a failure only
     * when reading the field.
     */
    private static void makeAccessible(AccessibleObject object)
    {
        if (object == null)
        {
            return;
        }

        try
        {
            object.setAccessible(true);
        }
        catch (RuntimeException ignored)
        {
        }
    }

    /**
     * Example: the base adds "root", "body" and "head". A "wind" source with ids root, wind_body
     * and wind_body/wind_mid skips its single synthetic root and adds "wind/wind_body" as a root,
     * plus "wind/wind_body/wind_mid" under it. The first pass assigns merged ids and the second
     * rewrites parents through that id map.
     */
    private static MobModelPartRegistry mergeRegistries(String modelId, List<ModelContribution> contributions)
    {
        if (contributions == null || contributions.isEmpty())
        {
            return null;
        }

        Map<String, class_630> partsById = new LinkedHashMap<>();
        Map<class_630, String> idByPart = new IdentityHashMap<>();
        Map<String, String> parentMap = new LinkedHashMap<>();
        Map<String, List<String>> childrenMap = new LinkedHashMap<>();

        for (ModelContribution contribution : contributions)
        {
            if (contribution == null || contribution.model() == null)
            {
                continue;
            }

            MobModelPartRegistry source = buildRegistry(modelId, contribution.model());
            if (source == null)
            {
                continue;
            }

            String prefix = sanitizePrefix(contribution.prefix());
            boolean prefixed = !prefix.isBlank();
            // Display roots of a prefixed source are cut from their source parent and become roots
            // of the merged tree.
            Set<String> promotedRoots = prefixed ? new HashSet<>(source.getDisplayRoots()) : Set.of();
            boolean skipSyntheticRoot = prefixed
                && source.getRoots().size() == 1
                && "root".equals(source.getRoots().get(0))
                && !promotedRoots.isEmpty();

            List<String> ordered = collectNodeOrder(source);
            Map<String, String> mappedBySourceId = new HashMap<>();

            for (String sourceId : ordered)
            {
                if (sourceId == null || sourceId.isBlank())
                {
                    continue;
                }

                if (skipSyntheticRoot && "root".equals(sourceId))
                {
                    continue;
                }

                class_630 part = source.getPart(sourceId);
                // Parts already present under a matching id are linked instead of duplicated
                String linkedTargetId = !prefix.isBlank()
                    ? resolveLinkedTargetId(partsById, sourceId)
                    : null;
                // Linking happens only for prefixed contributions, so the base model always gets
                // its own nodes. A source child whose parent was linked rather than copied finds
                // no mapped parent and becomes a root.
                if (linkedTargetId != null && part != null)
                {
                    idByPart.put(part, linkedTargetId);
                    continue;
                }

                String desiredId = toMergedId(prefix, sourceId);
                // A clash is resolved by numbering, so a second "wind/x" becomes "wind/x#2".
                String mergedId = ensureUniqueId(desiredId, partsById);
                mappedBySourceId.put(sourceId, mergedId);

                partsById.put(mergedId, part);
                if (part != null)
                {
                    idByPart.put(part, mergedId);
                }

                childrenMap.computeIfAbsent(mergedId, ignored -> new ArrayList<>());
            }

            for (String sourceId : ordered)
            {
                String mergedId = mappedBySourceId.get(sourceId);
                if (mergedId == null)
                {
                    continue;
                }

                String parentId = null;
                if (!prefixed || !promotedRoots.contains(sourceId))
                {
                    String sourceParent = source.getParent(sourceId);
                    if (skipSyntheticRoot && "root".equals(sourceParent))
                    {
                        parentId = null;
                    }
                    else
                    {
                        parentId = mappedBySourceId.get(sourceParent);
                    }
                }

                parentMap.put(mergedId, parentId);
                if (parentId != null)
                {
                    childrenMap.computeIfAbsent(parentId, ignored -> new ArrayList<>());
                    List<String> siblings = childrenMap.get(parentId);
                    if (!siblings.contains(mergedId))
                    {
                        siblings.add(mergedId);
                    }
                }
            }
        }

        if (partsById.isEmpty())
        {
            return null;
        }

        // An id is a root when its parent is null or not a merged id. Every id also gets at least
        // an empty child list.
        List<String> roots = new ArrayList<>();
        for (String id : partsById.keySet())
        {
            String parent = parentMap.get(id);
            if (parent == null || !partsById.containsKey(parent))
            {
                roots.add(id);
            }
            childrenMap.computeIfAbsent(id, ignored -> new ArrayList<>());
        }

        return MobModelPartRegistry.create(modelId, partsById, idByPart, parentMap, childrenMap, roots);
    }

    /**
     * Example: for "eyes" with existing "head/eyes" only, the result is "head/eyes". If
     * "body/eyes" also exists, the result is null and the part is copied instead of linked.
     */
    private static String resolveLinkedTargetId(Map<String, class_630> partsById, String sourceId)
    {
        if (partsById == null || partsById.isEmpty() || sourceId == null || sourceId.isBlank())
        {
            return null;
        }

        if (partsById.containsKey(sourceId))
        {
            return sourceId;
        }

        // A suffix match only counts when it is unambiguous
        String suffix = "/" + sourceId;
        String matched = null;
        for (String existingId : partsById.keySet())
        {
            if (existingId != null && existingId.endsWith(suffix))
            {
                if (matched != null)
                {
                    return null;
                }
                matched = existingId;
            }
        }

        return matched;
    }

    /**
     * Iterative depth-first pre-order. Pushing in reverse keeps the registry's own order, and
     * visited skips repeated ids. Example: roots [a], a has [b, c], b has [d], which gives a, b,
     * d, c.
     */
    private static List<String> collectNodeOrder(MobModelPartRegistry registry)
    {
        if (registry == null)
        {
            return List.of();
        }

        List<String> ordered = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        ArrayDeque<String> stack = new ArrayDeque<>();

        List<String> roots = registry.getRoots();
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            String root = roots.get(i);
            if (root != null && !root.isBlank())
            {
                stack.push(root);
            }
        }

        while (!stack.isEmpty())
        {
            String id = stack.pop();
            if (id == null || id.isBlank() || !visited.add(id))
            {
                continue;
            }

            ordered.add(id);
            List<String> children = registry.getChildren(id);
            for (int i = children.size() - 1; i >= 0; i--)
            {
                String child = children.get(i);
                if (child != null && !child.isBlank())
                {
                    stack.push(child);
                }
            }
        }

        return ordered;
    }

    /**
     * Trims, turns backslashes into slashes and strips leading and trailing slashes, so " \wind/ "
     * becomes "wind"; null becomes "".
     */
    private static String sanitizePrefix(String prefix)
    {
        if (prefix == null)
        {
            return "";
        }

        String sanitized = prefix.trim().replace('\\', '/');
        while (sanitized.startsWith("/"))
        {
            sanitized = sanitized.substring(1);
        }
        while (sanitized.endsWith("/"))
        {
            sanitized = sanitized.substring(0, sanitized.length() - 1);
        }

        return sanitized;
    }

    /**
     * Examples with prefix "wind": "root" gives "wind", "root/x" gives "wind/x", and "head" gives
     * "wind/head". A blank prefix or id is returned unchanged.
     */
    private static String toMergedId(String prefix, String sourceId)
    {
        if (sourceId == null || sourceId.isBlank())
        {
            return sourceId;
        }

        if (prefix == null || prefix.isBlank())
        {
            return sourceId;
        }

        if ("root".equals(sourceId))
        {
            return prefix;
        }

        String rootPath = "root/";
        if (sourceId.startsWith(rootPath))
        {
            return prefix + "/" + sourceId.substring(rootPath.length());
        }

        return prefix + "/" + sourceId;
    }

    /**
     * A blank id falls back to "part". Taken ids get "#2", "#3" and so on, for example "head" then
     * "head#2", using the first free number.
     */
    private static String ensureUniqueId(String id, Map<String, class_630> partsById)
    {
        String base = id == null || id.isBlank() ? "part" : id;
        if (partsById == null || !partsById.containsKey(base))
        {
            return base;
        }

        int index = 2;
        String candidate = base + "#" + index;
        while (partsById.containsKey(candidate))
        {
            index++;
            candidate = base + "#" + index;
        }

        return candidate;
    }

    /**
     * The prefix is empty for the base model and a feature name such as "wind" or "eyes"
     * otherwise.
     */
    private record ModelContribution(String prefix, class_3879 model)
    {
    }

    /**
     * Recursively adds each named child under the id "path/name", adjusted by resolveChildId.
     * Children are taken in the order their map iterates.
     */
    private static void traverse(
        class_630 part,
        String path,
        Map<class_630, Map<String, class_630>> childCache,
        Map<String, class_630> partsById,
        Map<class_630, String> idByPart,
        Map<String, String> parentMap,
        Map<String, List<String>> childrenMap,
        Set<class_630> ancestors)
    {
        if (part == null || path == null)
        {
            return;
        }

        Map<String, class_630> children = childCache.getOrDefault(part, resolveChildren(part));
        if (children.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, class_630> entry : children.entrySet())
        {
            String name = entry.getKey();
            class_630 child = entry.getValue();
            // Skipping parts already on the current path guards against cycles
            if (name == null || name.isBlank() || child == null || (ancestors != null && ancestors.contains(child)))
            {
                continue;
            }

            String childId = resolveChildId(path + "/" + name, path, name, partsById);
            addNode(childId, path, child, partsById, idByPart, parentMap, childrenMap);
            if (ancestors != null)
            {
                ancestors.add(child);
            }
            traverse(child, childId, childCache, partsById, idByPart, parentMap, childrenMap, ancestors);
            if (ancestors != null)
            {
                ancestors.remove(child);
            }
        }
    }

    /**
     * The first call for an id fixes its part and parent; later calls only add the id to the
     * parent's child list. A node is never listed as its own child, and a sibling is never listed
     * twice.
     */
    private static void addNode(
        String id,
        String parentId,
        class_630 part,
        Map<String, class_630> partsById,
        Map<class_630, String> idByPart,
        Map<String, String> parentMap,
        Map<String, List<String>> childrenMap)
    {
        if (id == null || id.isBlank())
        {
            return;
        }

        if (!partsById.containsKey(id))
        {
            partsById.put(id, part);
            if (part != null)
            {
                idByPart.put(part, id);
            }

            parentMap.put(id, parentId);
            childrenMap.computeIfAbsent(id, ignored -> new ArrayList<>());
        }

        if (parentId != null && !parentId.isBlank() && !parentId.equals(id))
        {
            List<String> siblings = childrenMap.computeIfAbsent(parentId, ignored -> new ArrayList<>());
            if (!siblings.contains(id))
            {
                siblings.add(id);
            }
        }
    }

    /**
     * Copies only the entries with a String key and a class_630 value into a new insertion-ordered
     * map, so callers never change the part's own map. It returns an empty map when the field is
     * missing or unreadable.
     */
    private static Map<String, class_630> resolveChildren(class_630 part)
    {
        if (part == null)
        {
            return Map.of();
        }

        Field field = getChildrenField();
        if (field == null)
        {
            return Map.of();
        }

        try
        {
            Object value = field.get(part);
            if (value instanceof Map<?, ?> map)
            {
                Map<String, class_630> typed = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet())
                {
                    if (entry.getKey() instanceof String key && entry.getValue() instanceof class_630 child)
                    {
                        typed.put(key, child);
                    }
                }
                return typed;
            }
        }
        catch (IllegalAccessException ignored)
        {
        }

        return Map.of();
    }

    /**
     * Example: a top-level child named "root" under parent "root" gets "root/root". A top-level
     * "jaw" whose bare id is already taken becomes "root/jaw". Any remaining clash is then
     * numbered by ensureUniqueId.
     */
    private static String resolveChildId(String desiredId, String parentId, String childName, Map<String, class_630> partsById)
    {
        String id = desiredId;
        if (id == null || id.isBlank())
        {
            id = childName;
        }

        if (parentId != null && parentId.equals(id))
        {
            id = parentId + "/" + childName;
        }
        else if (partsById != null && partsById.containsKey(id))
        {
            id = parentId != null && !parentId.isBlank() && childName != null && !childName.isBlank()
                ? parentId + "/" + childName
                : id;
        }

        // Guards the case where the fallback id still equals the parent's, so a child never shares
        // its parent's id.
        if (parentId != null && parentId.equals(id))
        {
            id = id + "/child";
        }

        return ensureUniqueId(id, partsById);
    }

    private static boolean isBreezeModelId(String modelId)
    {
        if (modelId == null || modelId.isBlank())
        {
            return false;
        }

        // Compares the parsed id's path, ignoring case, so "minecraft:breeze" matches; an id that
        // fails to parse is compared as the raw string.
        class_2960 id = class_2960.method_12829(modelId);
        String path = id != null ? id.method_12832() : modelId;
        String normalized = path != null ? path.trim() : null;
        return "breeze".equalsIgnoreCase(normalized);
    }

    private static Field getChildrenField()
    {
        if (childrenField != null)
        {
            return childrenField;
        }

        // Tries each candidate name in order and caches the first field found.
        for (String name : CHILDREN_FIELD_NAMES)
        {
            try
            {
                Field field = class_630.class.getDeclaredField(name);
                field.setAccessible(true);
                childrenField = field;
                return field;
            }
            catch (NoSuchFieldException ignored)
            {
            }
        }

        return null;
    }

    /**
     * Missing data or model counts as a player. Type "custom" is never a player even if its entity
     * id is "minecraft:player", because that check comes first. Otherwise a blank type, "player",
     * "minecraft:player", or the entity id "minecraft:player" counts as a player.
     */
    private static boolean isPlayerModel(RalriLioData data)
    {
        if (data == null || data.model() == null)
        {
            return true;
        }

        ModelData model = data.model();
        String type = model.type();
        String entityId = model.entityId();

        if ("custom".equalsIgnoreCase(type))
        {
            return false;
        }

        return type == null
            || type.isBlank()
            || "player".equalsIgnoreCase(type)
            || "minecraft:player".equalsIgnoreCase(type)
            || "minecraft:player".equalsIgnoreCase(entityId);
    }
}
