// Stand-in for com.joker.api.wrapper.Wrapper (Permissions4M, not served): only the proxy type that
// a generated *$$PermissionsProxy implements under this name.
package com.joker.api.wrapper;

import com.joker.api.c.c;

public interface Wrapper {

    interface PermissionCallback<T> extends c.a_2<T> {
    }
}
