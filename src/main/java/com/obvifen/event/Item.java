package com.obvifen.event;

/**
 * 导联状态: selected = true raises the lead-off alarm. id (e.g. 48) is not read.
 */
public class Item {
    public int id;
    public boolean selected;

    public Item(int id, boolean selected) {
        this.id = id;
        this.selected = selected;
    }
}
