/*
 * Lets the user pick what one home-screen widget shows, then saves that choice and asks the widget
 * provider to redraw. onCreate reads the widget id from the launching intent, presets a canceled
 * result, reads the stored content id through WidgetProvider and starts an asynchronous category
 * request, with the save button disabled until that request succeeds. The response is put in
 * parent-then-children order by sortCategories and shown in a spinner after two fixed entries, and
 * onItemSelected keeps mContentName and mContentId in step with the chosen entry. Saving writes
 * both values through WidgetProvider, sets RESULT_OK and broadcasts ACTION_WIDGET_CONFIGURED
 * before finishing.
 */
package com.garrevik.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garrevik.android.Constants;
import com.garrevik.android.R;
import com.garrevik.android.model.Category;
import com.garrevik.android.net.RESTClient;
import com.garrevik.android.util.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

// Feature: Get News
// =================
//      Android Widget Configuration Activity
public class WidgetConfigureActivity extends Activity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Starts invalid and stays invalid when the launching intent has no extras at all, because
	 * only the extras branch in onCreate replaces it.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Context mContext;
    private WidgetConfigureActivity mThis;

    /**
     * Holds the id read in onCreate, which the category response uses to preselect the spinner;
     * onItemSelected then overwrites it with the id of the chosen entry.
     */
    private String mContentId;
    /**
     * Set only by onItemSelected, so it stays null until the spinner reports a selection.
     */
    private String mContentName;

    private UserPreferences userPreferences;

    // Lookup: view title => content name, category id => category name
    private HashMap<String,String> mTagLookup = new HashMap<String,String>();
    // Category ids in spinner order (from position 2 on)
    private ArrayList<String> mCategoryIds = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

        // Globals
        mThis = this;
        mContext = this;
        userPreferences = new UserPreferences();

        // Theme
        boolean dark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme", true);
        if(dark) {
            setTheme(R.style.CustomThemeHoloDarkDefault);
        } else {
            setTheme(R.style.CustomThemeHoloLightDefault);
        }
				
        // setTheme runs before this call so the inflated layout picks up the chosen theme.
        setContentView(R.layout.activity_widget_configure);

        // Action Bar
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle("Widgetin asetukset");

        // App Widget ID
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Extras that lack a usable widget id end the activity at once, leaving no result set.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
        }

        // Return initial result
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Presetting RESULT_CANCELED means leaving by back or the home arrow reports the
        // configuration as canceled; only the save button replaces it.
        setResult(RESULT_CANCELED, resultValue);
                
        // Update
    	findViewById(R.id.widget_update).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
                // Both values come from the latest onItemSelected call; the button is enabled only
                // after the spinner has been filled.
                final Context context = mContext;
                
    			// Store name and ID for this widget
    			WidgetProvider.setContentName(context, mAppWidgetId, mContentName);
                WidgetProvider.setContentId(context, mAppWidgetId, mContentId);
                
    			// Set return value
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The same widget id is returned with RESULT_OK, replacing the canceled result
				// preset in onCreate.
				setResult(RESULT_OK, resultValue);
		        
		        // So that widget content gets updated
		        Intent updateIntent = new Intent(context, WidgetProvider.class);
		        updateIntent.setAction(WidgetProvider.ACTION_WIDGET_CONFIGURED);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		        // WidgetProvider handles this action in onReceiveInternal by showing a toast and
		        // rebuilding the widget, which reads the values just stored.
		        sendBroadcast(updateIntent); 
		        
		        finish();
	        }
    	});
    	 
    	// Get initial 
        mContentId = WidgetProvider.getContentId(mContext, mAppWidgetId);
        
    	// Disabled "update" until content names and ids are delivered
		findViewById(R.id.widget_update).setEnabled(false);

        // Get content and setup page
        getCategories(userPreferences.getUserParams(), dark);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
    	switch(item.getItemId()) {
	    	case android.R.id.home:
	    		// Finishing here keeps the canceled result, because the save button finishes the
	    		// activity itself after setting RESULT_OK.
	    		finish();
	    		return true;
	    	default:
	    	   	return super.onOptionsItemSelected(item);
    	}
	}

    // ====================================================================
    //
    // DATA
    //
    // ====================================================================

    private void getCategories(final LinkedHashMap<String, String> queryParams, final boolean dark)
    {
        Call<List<Category>> call = RESTClient.getInstance().getMethods().getCategories(Constants.API_KEY, queryParams);
        call.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // A failed response or an empty body only logs, and the save button then stays
                // disabled, so the user can leave but not save.
                if(response.isSuccessful() && response.body() != null) {
                    // Content values
                    final ArrayList<String> names = new ArrayList<String>();
                    // Clearing first means a repeated response rebuilds both lookups without stale
                    // entries.
                    mTagLookup.clear();
                    mCategoryIds.clear();

                    // View NEW
                    names.add(getString(R.string.view_title_new));
                    mTagLookup.put(getString(R.string.view_title_new), getString(R.string.category_name_new));

                    // View POPULAR
                    names.add(getString(R.string.view_title_popular));
                    mTagLookup.put(getString(R.string.view_title_popular), getString(R.string.category_name_popular));

                    // Categories
                    int selected = -1;
                    // Spinner positions 0 and 1 are the fixed entries, so sorted category j sits
                    // at position j + 2 and at index j of mCategoryIds; for example, a stored id
                    // matching the third sorted category (j = 2) is preselected at position 4.
                    List<Category> categories = sortCategories(response.body());
                    for(int j = 0; j < categories.size(); j++) {
                        Category category = categories.get(j);
                        mTagLookup.put(category.getId().toString(), category.getProperName());
                        mCategoryIds.add(category.getId().toString());
                        // Only top-level categories are shown flush; deeper levels get two tab
                        // characters, which onItemSelected strips again for the widget title.
                        names.add(category.getTreeLevel() == 1 ? category.getProperName() : "\t\t"+category.getProperName());
                        // The stored id is compared exactly with the string form of each category
                        // id; with no match, selected stays -1 and no category is preselected.
                        if(mContentId != null) {
                            if(mContentId.equals(category.getId().toString())) {
                                selected = j;
                            }
                        }
                    }

                    // Spinner
                    final int layoutId;
                    if (dark) {
                        layoutId = R.layout.widget_category_item_dark;
                    } else {
                        layoutId = R.layout.widget_category_item;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, layoutId, names);
                    Spinner spinner = findViewById(R.id.widget_tags);
                    spinner.setAdapter(adapter);
                    // The stored id is lowercased by setContentId, as the category_name ids are.
                    if (getString(R.string.category_name_new).equals(mContentId)) {
                        spinner.setSelection(0);
                    } else if (getString(R.string.category_name_popular).equals(mContentId)) {
                        spinner.setSelection(1);
                    } else if(selected > -1) {
                        // The offset of 2 skips the two fixed entries added before the categories.
                        spinner.setSelection(selected + 2);
                    }
                    spinner.setOnItemSelectedListener(mThis);

                    // Allow save
                    findViewById(R.id.widget_update).setEnabled(true);
                } else {
                    Timber.d("*** Error on widget");
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                Timber.d("*** Error on widget: %s", t.getLocalizedMessage());
            }
        });
    }

    // ====================================================================
	//
	// SPINNER
	//
	// ====================================================================

	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Display / channel
        mContentName = parent.getItemAtPosition(pos).toString();

        // Remove whitespace for tabbed
        if(mContentName.startsWith("\t\t")) {
            // Tabs are removed so the widget's title shows the category's own name.
            mContentName = mContentName.substring(2);
        }

        // Categories are always at position 2 and above
        if(pos > 1) {
            // category: position => id, so categories sharing a display name keep their own ids
            mContentId = mCategoryIds.get(pos - 2);
        } else {
            // NEW/POPULAR: name => id
            mContentId = mTagLookup.get(mContentName);
        }
	}

	/**
	 * Leaves the previous name and id unchanged.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
	  // Another interface callback
	}

    /**
     * Only tree level 1 categories become roots; each gets its descendants attached by
     * findChildCategories, the roots are sorted by getOrdering, and addWholeCategories flattens
     * them depth-first so every parent is directly followed by its subtree. For example, roots A
     * (ordering 2) with child C and B (ordering 1) yield B, A, C. Categories that cannot be
     * reached from a level 1 root are left out, and null or empty input gives an empty list.
     */
    private List<Category> sortCategories(List<Category> categories) {
        // Content values
        List<Category> parentCategories = new ArrayList<Category>();

        if(categories == null || categories.size() == 0)
            return parentCategories;

        for (Category c : categories) {
            // A category with no tree level is never treated as a root.
            if (c.getTreeLevel() != null && c.getTreeLevel().intValue() == 1) {
                List<Category> subCategories = findChildCategories(c, categories, 1);

                // Add found sub-categories to the found top level category.
                c.setSubCategories(subCategories);

                parentCategories.add(c);
            }
        }

        Collections.sort(parentCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return lhs.getOrdering().compareTo(rhs.getOrdering());
            }
        });

        ArrayList<Category> categoriesWithNestedChildren = new ArrayList<Category>();
        addWholeCategories(categoriesWithNestedChildren, parentCategories);

        return categoriesWithNestedChildren;
    }

    /**
     * treeLevel is the level of the parent being searched; the search stops once it exceeds
     * VALID_MAX_TREE_LEVEL - 1. If that limit were 3, level 1 and level 2 parents would be
     * searched, so categories down to level 3 are attached and nothing deeper.
     */
    private List<Category> findChildCategories(Category parent, List<Category> allCategories, int
            treeLevel) {
        // Content values
        List<Category> childCategories = new ArrayList<Category>();

        // Check inputs
        if (parent == null) {
            return childCategories;
        }

        if (allCategories == null) {
            return childCategories;
        }

        if (treeLevel > Category.VALID_MAX_TREE_LEVEL.intValue() - 1) {
            return childCategories;
        }

        for (Category c : allCategories) {
            // Children are matched by parent id alone, and each one gets its own subtree attached
            // before it is added, so the returned list is fully nested and sorted by ordering.
            if (c.getParentId().equals(parent.getId())) {
                List<Category> subCategories = findChildCategories(c, allCategories, treeLevel + 1);
                c.setSubCategories(subCategories);
                childCategories.add(c);
            }
        }

        Collections.sort(childCategories, new Comparator<Category>() {
            @Override
            public int compare(Category lhs, Category rhs) {
                return lhs.getOrdering().compareTo(rhs.getOrdering());
            }
        });

        return childCategories;
    }

    /**
     * Despite the names, the first argument is the output list and the second the categories to
     * append; each category is added before its subtree (pre-order). Every category reached here
     * had setSubCategories called in sortCategories or findChildCategories, both of which always
     * pass a list.
     */
    private void addWholeCategories(List<Category> allCategories, List<Category> childCategories) {
        if (allCategories == null) {
            return;
        }

        for (Category c : childCategories) {
            allCategories.add(c);
            addWholeCategories(allCategories, c.getSubCategories());
        }
    }
}
