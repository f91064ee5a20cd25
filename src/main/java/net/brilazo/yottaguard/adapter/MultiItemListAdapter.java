package net.brilazo.yottaguard.adapter;

/**
 * Only named as a field type in MultiSelectionItems, which never creates or uses one; the items
 * are listed by ItemsCategoriesExpandableAdapter.
 */
public class MultiItemListAdapter {
}
