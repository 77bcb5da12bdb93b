/*
 * Keeps an ordered history of UnRedoAble steps and a pointer to the last applied one. Undo steps
 * the pointer back, redo steps it forward, and add drops every step past the pointer before
 * appending.
 */
package com.renlelia.gzb.photo_shop_lib.editor;

import java.util.LinkedList;
import java.util.List;

/**
 * 描述 : 撤销重做队列
 */

public class UnRedoQueue implements UnRedoAble {

    /**
     * 撤销重做指针
     */
    private int mTailPointer;
    private List<UnRedoAble> mUnRedoAbles;

    public UnRedoQueue() {
        init();
    }

    private void init() {
        mUnRedoAbles = new LinkedList<>();
        // Starts at -1 for the empty list, which canUndo reads as nothing to undo.
        mTailPointer = mUnRedoAbles.size()-1;
    }

    @Override
    public boolean canUndo() {
        return mTailPointer > -1;
    }

    @Override
    public boolean canRedo() {
        return mTailPointer < mUnRedoAbles.size()-1;
    }

    /**
     * 添加一个UnRedoAble
     * @param unRedoAble UnRedoAble
     */
    public void add(UnRedoAble unRedoAble) {
        if (unRedoAble != null) {
            mTailPointer++;
            // Example: with three steps and one undone, the pointer goes from 1 to 2, the view
            // keeps steps 0 and 1, and the new step lands at index 2, so the undone step can no
            // longer be redone.
            mUnRedoAbles = mUnRedoAbles.subList(0, mTailPointer);
            if (mUnRedoAbles == null) {
                init();
            }
            mUnRedoAbles.add(mTailPointer, unRedoAble);
        }
    }

    @Override
    public void undo() {
        if (canUndo()) {
            UnRedoAble unRedoAble = mUnRedoAbles.get(mTailPointer);
            try {
                unRedoAble.undo();
            } finally {
                // Decrementing in finally moves the pointer even when the step's undo throws.
                mTailPointer--;
            }
        }
    }

    @Override
    public void redo() {
        if (canRedo()) {
            // The pointer moves before the call, so it ends on the step just redone.
            mTailPointer++;
            UnRedoAble unRedoAble = mUnRedoAbles.get(mTailPointer);
            unRedoAble.redo();
        }
    }

}
