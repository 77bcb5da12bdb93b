/*
 * Contract for presenters that attach to and detach from a nullable view.
 */
package com.renlelia.gzb.presenter;

import android.support.annotation.Nullable;

public interface IPresenter<VIEW> {

    void attachView(@Nullable VIEW view);

    void detachView(@Nullable VIEW view);
}
