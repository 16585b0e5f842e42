package com.garrevik.android.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.garrevik.android.Garrevik;
import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.Category;
import com.garrevik.android.model.Profile;
import com.garrevik.android.net.RESTClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps one in-memory copy of the category list for the whole process and builds sorted trees and
 * parent chains from it.
 */
public class CategoryManager {

    public interface CategoryCallback {
        void onLoadCategorySucceeded(List<Category> categories);
        void onLoadCategoryFailed(Throwable throwable);
    }

    /**
     * Lazily created and never reset, so the cached categories live as long as the process does.
     */
    private static CategoryManager INSTANCE = null;

    private List<Category> categories;

    /**
     * Not synchronized; only safe when called from one thread, such as the main thread.
     */
    public static CategoryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CategoryManager();
        }
        return INSTANCE;
    }

    private CategoryManager() {
    }

    /**
     * Serves the cached list when there is one, otherwise fetches it once; the callback is always
     * called exactly once per call.
     */
    public void loadCategory(final Context context, final CategoryCallback callback) {
         // A finishing Activity gets a failure with a null throwable and no toast, since showing
         // UI on it is pointless.
         if (((context instanceof Activity) && ((Activity)context).isFinishing()) ) {
             callback.onLoadCategoryFailed(null);
             return;
         }
            // Once a fetch has succeeded, the server is never asked again, so later changes are
            // not picked up.
            if (categories != null) {
                callback.onLoadCategorySucceeded(categories);
                return;
            }

            // No request is made while offline; the caller gets a failure with a null throwable.
            if (Garrevik.isNetworkAvailable(context) == false) {
                Toast.makeText(context, context.getText(R.string.common_error_no_internet), Toast.LENGTH_SHORT).show();
                callback.onLoadCategoryFailed(null);
                return;
            }

            // The map is sent empty; the API key alone identifies the request.
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

            Call<List<Category>> call = RESTClient.getInstance().getMethods().getCategories(Constants.API_KEY, params);
            call.enqueue(new Callback<List<Category>>() {

                @Override
                public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {

                    // A successful status with an empty body counts as failure, so the cache never
                    // holds null.
                    if (response.isSuccessful() && response.body() != null) {
                        // Handle response
                        categories = response.body();
                        // Only this branch fills the cache; failures leave it null so the next
                        // call retries.
                        callback.onLoadCategorySucceeded(categories);
                    } else {
                        // Response has failed
                        String errorMsg = context.getText(R.string.common_error).toString();
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                        callback.onLoadCategoryFailed(null);
                    }
                }

                @Override
                public void onFailure(Call<List<Category>> call, Throwable t) {
                    // The error message includes the transport error text, such as a timeout.
                    String errorMsg = context.getText(R.string.common_error) + ":" + t.getLocalizedMessage();
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    callback.onLoadCategoryFailed(t);
                }
            });
    }

    /**
     * Sort a list of categories
     * @return List<Category>
     */
    public List<Category> getSortedCategories() {
        // Find parent categories and add their recursively sorted child categories to a list
        List<Category> parentCategories = new ArrayList<>();
        // Only level-one categories become roots; an entry with a null tree level is never a root.
        for (Category category : this.getCategories()) {
            if (category.getTreeLevel() != null && category.getTreeLevel().intValue() == 1) {
                // This writes into the cached Category objects, so the subcategory links persist
                // in the cache and are replaced on every call.
                category.setSubCategories(findChildCategories(category, this.getCategories(), 1));
                parentCategories.add(category);
            }
        }

        // Sort parent categories in list
        Collections.sort(parentCategories, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                // Throws if any category has a null ordering.
                return o1.getOrdering().compareTo(o2.getOrdering());
            }
        });

        // Fill new list with all parent categories sorted and their possible child categories sorted
        List<Category> result = new ArrayList<>();
        // Flattens the tree depth-first, so each parent comes straight before its own sorted
        // children.
        addWholeCategories(result,parentCategories);

        return result;
    }

    /**
     * Find child categories recursively
     * @param parent
     * @param categories
     * @param treeLevel
     * @return
     */
    private List<Category> findChildCategories(Category parent, List<Category> categories, int treeLevel) {
        List<Category> childCategories = new ArrayList<>();
        if (parent == null || categories == null) {
            return childCategories;
        }
        // The root is level 1, so children are gathered only while treeLevel is below
        // VALID_MAX_TREE_LEVEL. For example, with a maximum of 3, levels 2 and 3 are attached and
        // nothing deeper.
        if (treeLevel > Category.VALID_MAX_TREE_LEVEL - 1) {
            // Not going deeper than VALID_MAX_TREE_LEVEL
            return childCategories;
        }
        for (Category category : categories) {
            // A null parent id matches no parent. Children are found by id, not by the child's own
            // tree level.
            if (parent.getId().equals(category.getParentId())) {
                category.setSubCategories(findChildCategories(category, categories, treeLevel+1));
                childCategories.add(category);
            }
        }
        // Sort categories in list
        Collections.sort(childCategories, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return o1.getOrdering().compareTo(o2.getOrdering());
            }
        });
        return childCategories;
    }

    /**
     * Fill new list with all categories and their child categories sorted
     * @param newList
     * @param referenceList
     */
    private void addWholeCategories(List<Category> newList, List<Category> referenceList) {
        // The recursion ends when a category's subcategory list is empty.
        if (newList == null) return;
        for (Category category : referenceList) {
            newList.add(category);
            addWholeCategories(newList, category.getSubCategories());
        }
    }

    /**
     * Sort a list of categories (the profile's whitelist and blacklist flags are set to categories)
     * @param profile An optional profile
     * @return List<Category>
     */
    public List<Category> getSortedCategories(Profile profile) {
        // With no profile, the flat unsorted cache is returned as-is, not a tree.
        if (profile == null) {
            return this.getCategories();
        }

        List<Category> parentCategories = new ArrayList<>();

        for (Category category : this.getCategories()) {
            if (category.getTreeLevel() != null && category.getTreeLevel().intValue() == 1) {
                // The whitelist and blacklist flags are stored on the shared cached objects, so
                // they stay set until the next call with another profile.
                category.setIsInWhiteList(this.isInWhitelist(profile, category));
                category.setIsInBlacklist(this.isInBlacklist(profile, category));

                category.setSubCategories(findChildCategories(profile, category, this.getCategories(), 1));
                parentCategories.add(category);
            }
        }

        // Sort a list of categories
        Collections.sort(parentCategories, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return o1.getOrdering().compareTo(o2.getOrdering());
            }
        });

        // Unlike the version without a profile, this returns only the sorted roots; children are
        // reached through getSubCategories.
        return parentCategories;
    }

    private List<Category> findChildCategories(Profile profile, Category parent, List<Category> categories, int treeLevel) {
        List<Category> childCategories = new ArrayList<>();
        if (parent == null || categories == null) {
            return childCategories;
        }
        if (treeLevel > Category.VALID_MAX_TREE_LEVEL - 1) {
            // Not going deeper than VALID_MAX_TREE_LEVEL
            return childCategories;
        }
        for (Category category : categories) {
            // Each child is checked against the profile lists before it is recursed into, so every
            // level gets its flags.
            if (parent.getId().equals(category.getParentId())) {
                category.setIsInWhiteList(this.isInWhitelist(profile, category));
                category.setIsInBlacklist(this.isInBlacklist(profile, category));

                category.setSubCategories(findChildCategories(profile, category, categories, treeLevel + 1));
                childCategories.add(category);
            }
        }

        // Sort categories in list
        Collections.sort(childCategories, new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                return o1.getOrdering().compareTo(o2.getOrdering());
            }
        });

        return childCategories;
    }

    /**
     * Tells if a category is in a profile's white list
     * @param profile A profile
     * @param category A category
     * @return boolean
     */
    private boolean isInWhitelist(Profile profile, Category category) {
        if (profile == null) {
            return false;
        }

        List<Category> whitelist = profile.getCategoryWhitelist();
        if (whitelist == null) {
            return false;
        }

        boolean isInWhitelist = false;
        // Matches by id, not by object identity, so profile copies of categories work.
        for (Category profileCategory : whitelist) {
            if (profileCategory.getId().equals(category.getId())) {
                isInWhitelist = true;
                break;
            }
        }

        return isInWhitelist;
    }

    /**
     * Tells if a category is in a profile's black list
     * @param profile A profile
     * @param category A category
     * @return boolean
     */
    private boolean isInBlacklist(Profile profile, Category category) {
        if (profile == null) {
            return false;
        }

        List<Category> blacklist = profile.getCategoryBlacklist();
        if (blacklist == null) {
            return false;
        }

        boolean isInBlacklist = false;
        // Matches by id, not by object identity, so profile copies of categories work.
        for (Category profileCategory : blacklist) {
            if (profileCategory.getId().equals(category.getId())) {
                isInBlacklist = true;
                break;
            }
        }

        return isInBlacklist;
    }

    /**
     * Gets category list
     * @return List<Category>
     */
    public List<Category> getCategories() {
        // Before a successful load this returns a new empty list; changes to it are not kept.
        if (categories == null) {
            return new ArrayList<>();
        }
        return categories;
    }

    /**
     * Category to find parent
     * @param child
     * @return Category (If parent can not be found returns null)
     */
    public Category findParentCategory(Category child) {
        // A parent id of 0 or null marks a top-level category.
        if (child == null || child.getParentId() == null || child.getParentId() == 0) {
            return null;
        }

        for (Category category : this.getCategories()) {
            if (child.getParentId().equals(category.getId())) {
                return category;
            }
        }

        return null;
    }

    /**
     * Get parent category names
     * @param child
     * @return List<String>
     */
    public List<String> getParentCategoryNames(Category child) {
        // Builds the path from the root down, ending with the child itself. For example, it might
        // give [root, mid, child].
        List<String> names = new ArrayList<>();
        names.add(child.getProperName());
        Category parent = this.findParentCategory(child);
        // A cycle in the parent ids would loop forever.
        while (parent != null) {
            names.add(0, parent.getProperName());
            parent = this.findParentCategory(parent);
        }

        return names;
    }
}
