/*
 * Builds a tree where each node holds one item, a link to its parent and a lazily created child
 * list. addChild wraps an item in a new node parented to the receiver, and callers descend with
 * getChild or getLastChild; ApplicationState searches categories through getDictionaryItem,
 * getNbrOfChildren and getChild.
 */
package com.zaldavik.utils;

import java.util.ArrayList;

public class Dictionary {

    private Object mItem;
    private Dictionary mParentNode;
    private ArrayList<Dictionary> mChildren;

    public Dictionary(Object item, Dictionary parent) {
        mItem = item;
        mParentNode = parent;
    }
    
    public Dictionary getParentNode() {
        return mParentNode;
    }
    
    public int getNbrOfChildren() {
        return mChildren == null ? 0 : mChildren.size();
    }

    public boolean hasChildren(int position) {
        return getNbrOfChildren(position) > 0;
    }

    /**
     * Counts grandchildren under a position: 0 when this node has no child list yet, while an
     * out-of-range position on an existing list throws IndexOutOfBoundsException.
     */
    public int getNbrOfChildren(int position) {
        Dictionary child = getChild(position);
        return child == null || child.mChildren == null ? 0 : child.mChildren.size();
    }

    public void addChild(Object item) {
        if (mChildren == null) {
            mChildren = new ArrayList<Dictionary>();
        }
        mChildren.add(new Dictionary(item, this));
    }

    public Dictionary getChild(int position) {
        return mChildren == null ? null : mChildren.get(position);
    }

    /**
     * Throws NullPointerException when no child was ever added, since mChildren is still null.
     */
    public Dictionary getLastChild() {
        return getChild(mChildren.size() - 1);
    }
    
    public Object getDictionaryItem() {
        return mItem;
    }
    
    public boolean removeChild(Dictionary d)  {
        return mChildren != null ? mChildren.remove(d): false;
    }
    
    public Dictionary removeChild(int i)  {
        return mChildren != null ? mChildren.remove(i): null;
    }
    
    public void debugPrintDictionary() {
        System.out.println("Dictionary.debugPrintDictionary() name= " + mItem);
        for (int i = 0, size = getNbrOfChildren(); i < size; i++) {
            Dictionary tree = mChildren.get(i);
            tree.debugPrintDictionary();
        }
    }
}
