package com.renlelia.gzb.ui.activity;

import android.content.Intent;

import com.joker.api.Permissions4M;
import com.joker.api.PermissionsProxy;

/**
 * ChatActivity 的运行权限处理代理
 *
 */
public class ChatActivity$$PermissionsProxy implements PermissionsProxy<ChatActivity> {
    /**
     * 将宿主对象转换为 ChatActivity 后执行同步请求权限的方法
     *
     * @param target  被调用的宿主对象。
     */
    public void startSyncRequestPermissionsMethod(Object target) {
        // Casts the untyped host and forwards to the typed overload below; a host that is not a
        // ChatActivity throws ClassCastException.
        startSyncRequestPermissionsMethod((ChatActivity) target);
    }

    /**
     * 被申请的权限被允许后的回调
     *
     * @param target      被调用的宿主对象。
     * @param permissionType 请求码。
     */
    @Override
    public void granted(ChatActivity target, int permissionType) {
    }

    /**
     * 被申请的权限被拒绝的回调
     *
     * @param target      被调用的宿主对象。
     * @param permissionType 请求码。
     */
    @Override
    public void denied(ChatActivity target, int permissionType) {
        // Only request codes 100 and 5 are passed to the host; any other code is ignored.
        switch (permissionType) {
            case 100: target.permissionsDenied(100); break;
            case 5: target.permissionsDenied(5); break;
            default: break;
        }
        return;
    }

    /**
     * 需要展示框架默认的权限申请提示时的回调
     *
     * @param target      被调用的宿主对象。
     * @param permissionType 请求码。
     */
    @Override
    public void rationale(ChatActivity target, int permissionType) {
    }

    /**
     * 需要展示自定义的权限申请提示时的回调
     *
     * @param target      被调用的宿主对象。
     * @param permissionType 请求码。
     * @return  返回是否存在自定义True 表示具有自定义 False表示不具备自定义
     */
    @Override
    public boolean customRationale(ChatActivity target, int permissionType) {
        // Returns true only for codes 100 and 5, which the host handles with its own rationale;
        // any other code returns false.
        boolean method = false;
        switch (permissionType) {
            case 100: {
                target.permissionsCustomRationale(100);
                method = true;
                break;
            }
            case 5: {
                target.permissionsCustomRationale(5);
                method = true;
                break;
            }
        }
        return method;
    }

    /**
     * 跳转到设置界面进行运行权限设置时的回调
     *
     * @param target      被调用的宿主对象。
     * @param permissionType 请求码。
     * @param intent  用于启动设置界面的 Intent。
     */
    @Override
    public void intent(ChatActivity target, int permissionType, Intent intent) {
    }

    /**
     * 同步请求权限
     */
    public void startSyncRequestPermissionsMethod(ChatActivity target) {
        // Passes the string "null" and 0 as they stand; these are not a null reference.
        Permissions4M.requestPermission(target, "null", 0);
    }
}
