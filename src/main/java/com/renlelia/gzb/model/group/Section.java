/*
 * Titled group holding its own LinkedList of children. The constructor copies a non-empty list, so
 * later edits to the caller's list don't reach the section. Null or empty input gives an empty
 * list.
 */
package com.renlelia.gzb.model.group;

import java.util.LinkedList;
import java.util.List;

public class Section<CHILD_ITEM_DATA>{
    public Section(CharSequence title, List<CHILD_ITEM_DATA> children) {
        this.title=title;
        if(children==null || children.isEmpty()) {
            this.children = new LinkedList<CHILD_ITEM_DATA>();
        }else{
            this.children = new LinkedList<CHILD_ITEM_DATA>(children);
        }
    }

    public List<CHILD_ITEM_DATA> getChildren() {
        return children;
    }

    public CharSequence getTitle() {
        return title;
    }

    private CharSequence title;
    private List<CHILD_ITEM_DATA> children;
}
