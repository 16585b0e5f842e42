/*
 * Checks CategoryManager's flat and per-profile category lists, built from a list put straight
 * into its singleton cache. A null and a zero parent id both count as top level here. Top-level
 * entries sort by ordering, and children follow their parent.
 */
package com.garrevik.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevik.android.model.Category;
import com.garrevik.android.model.Profile;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The category trees built from the cached list. */
@RunWith(RobolectricTestRunner.class)
public class CategoryManagerTest {

    private static Category category(int id, Integer parentId, int treeLevel, int ordering) {
        Category c = new Category();
        c.setId(id);
        c.setParentId(parentId);
        c.setTreeLevel(treeLevel);
        c.setOrdering(ordering);
        return c;
    }

    @Test
    public void aRootWithoutAParentIdStillGivesBothTrees() throws Exception {
        // Worked case: other (ordering 1) comes before root (ordering 2), and child follows root.
        // In the profile list, child appears only under root, marked whitelisted.
        Category root = category(1, null, 1, 2), child = category(11, 1, 2, 1), other = category(2, 0, 1, 1);
        Field cache = CategoryManager.class.getDeclaredField("categories");
        cache.setAccessible(true);
        // The private field is set by reflection, so no load runs.
        cache.set(CategoryManager.getInstance(), new ArrayList<>(List.of(root, child, other)));
        try {
            assertEquals(List.of(other, root, child), CategoryManager.getInstance().getSortedCategories());
            Profile profile = new Profile();
            profile.setCategoryWhitelist(List.of(child));
            assertEquals(List.of(other, root), CategoryManager.getInstance().getSortedCategories(profile));
            assertTrue(root.getSubCategories().get(0).isInWhiteList());
        } finally {
            // Clearing it keeps this list out of later tests that share the singleton.
            cache.set(CategoryManager.getInstance(), null);
        }
    }
}
