/*
 * A plain holder for one gallery entry's path and selection flag; select starts false and the path
 * stays null until set.
 */
package com.tortador.mr100.model;

/**
 * One gallery item: the file's path and whether it is selected.
 */
public class GalleryInfo {
    private String path;
    private boolean select;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Flips the selection.
     */
    public void toggleSelect() {
        select = !select;
    }
}
