// Stand-in for com.joker.api.callback.PermissionCallbacks (Permissions4M, not served): only the
// proxy type that a generated *$$PermissionsProxy implements under this name.
package com.joker.api.callback;

import com.joker.api.c.c;

public interface PermissionCallbacks {

    interface Proxy<T> extends c.a_2<T> {
    }
}
