/*
 * Models a content category from the API. Its fields are mapped by key through Gson
 * @SerializedName and @Expose, and categories nest through subCategories. subCategories and the
 * three UI flags have no @Expose, so a Gson instance built to require @Expose skips them, and they
 * are set by calling code. getIABCodeString flattens the code list into one comma-joined string.
 */
package com.garrevik.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public static final Integer VALID_MAX_TREE_LEVEL = 2;

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("parentId")
    @Expose
    private Integer parentId;
    @SerializedName("properName")
    @Expose
    private String properName;
    @SerializedName("ordering")
    @Expose
    private Integer ordering;
    @SerializedName("treeLevel")
    @Expose
    private Integer treeLevel;
    @SerializedName("iabCodes")
    @Expose
    private List<String> IABCodes;

    /**
     * May be null; getSubCategories hides that from readers.
     */
    private List<Category> subCategories;

    /* UI related parameters to get info if this category is
     * wanted or unwanted (or not defined in either).
     */
    private boolean isInBlacklist;
    private boolean isInWhiteList;
    private boolean isSelected;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Integer getParentId() { return parentId; }
    public void setParentId(Integer parentId) { this.parentId = parentId; }

    public String getProperName() { return properName; }
    public void setProperName(String properName) { this.properName = properName; }

    public Integer getOrdering() { return ordering; }
    public void setOrdering(Integer ordering) { this.ordering = ordering; }

    public Integer getTreeLevel() { return treeLevel; }
    public void setTreeLevel(Integer treeLevel) { this.treeLevel = treeLevel; }

    public List<String> getIABCodes() { return IABCodes; }
    public void setIABCodes(List<String> IABCodes) { this.IABCodes = IABCodes; }

    /**
     * A null list gives a new empty list that is not stored, so adding to it changes nothing. Use
     * setSubCategories to attach children.
     */
    public List<Category> getSubCategories() {
        if (subCategories == null) {
            return new ArrayList<>();
        } else {
            return subCategories;
        }
    }
    public void setSubCategories(List<Category> subCategories) { this.subCategories = subCategories; }

    public boolean isInWhiteList() { return isInWhiteList; }
    public void setIsInWhiteList(boolean isInWhiteList) { this.isInWhiteList = isInWhiteList; }

    public boolean isInBlacklist() {return isInBlacklist; }
    public void setIsInBlacklist(boolean isInBlacklist) { this.isInBlacklist = isInBlacklist; }

    public boolean isSelected() { return isSelected; }
    public void setSelected(boolean isSelected) { this.isSelected = isSelected; }

    /**
     * Joins the codes with commas. For example ["a","b"] builds "a,b," and the trailing comma is
     * cut to give "a,b". A null or empty list gives null, not "". A null element appears as
     * "null".
     */
    public String getIABCodeString() {
        if (IABCodes == null || IABCodes.size() == 0) {
            return null;
        }

        String result = "";
        for(String code: IABCodes) {
            result += code + ",";
        }

        // Safe because the loop ran at least once, so result ends with one comma.
        return result.substring(0, result.length()-1); // Remove the last ","
    }
}
