package com.garrevik.android.model;

/**
 * One search hit, with the keys of a listed news item.
 */
public class SearchItem extends NewApiNewsItem {
}
