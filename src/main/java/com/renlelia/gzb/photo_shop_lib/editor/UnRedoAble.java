package com.renlelia.gzb.photo_shop_lib.editor;

/**
 * Contract for a single reversible edit, and also for the queue that holds many edits.
 */
public interface UnRedoAble{

    /**
     * 能否撤销
     * @return true 能撤销 false 不能撤销
     */
    boolean canUndo();

    /**
     * 能否重做
     * @return true 能重做 false 不能重做
     */
    boolean canRedo();

    /**
     * 撤销
     */
    void undo();

    /**
     * 重做
     */
    void redo();

}
