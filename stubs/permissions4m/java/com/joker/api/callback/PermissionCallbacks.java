// Stand-in for com.joker.api.callback.PermissionCallbacks (Permissions4M, not served): only the
// proxy type that a generated *$$PermissionsProxy implements under this name.
package com.joker.api.callback;

import com.joker.api.PermissionsProxy;

public interface PermissionCallbacks {

    interface Proxy<T> extends PermissionsProxy<T> {
    }
}
