/*
 * Describes one entry of the document side menu by its glyph string resource, its drawable
 * resource and its DocumentMenuItemType. Only selected can change after construction.
 */
package com.ixleria.ldms.android.model.document;

/**
 * An entry of the document side menu: icon glyph (string resource), action bar icon and type.
 */
public class DocumentMenuItem {
    private int fontResourceId;
    private int drawableResourceId;
    private DocumentMenuItemType type;
    /**
     * Starts false. Nothing here clears other items, so whoever selects a new entry must unselect
     * the previous one.
     */
    private boolean selected;

    public DocumentMenuItem(int fontResourceId, int drawableResourceId, DocumentMenuItemType type) {
        this.fontResourceId = fontResourceId;
        this.drawableResourceId = drawableResourceId;
        this.type = type;
    }

    public int getFontResourceId() {
        return fontResourceId;
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }

    public DocumentMenuItemType getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
