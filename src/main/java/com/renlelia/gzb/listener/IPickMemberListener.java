package com.renlelia.gzb.listener;

import com.syvitec.sdk.contact.pick.BasePickEntity;

/**
 * Callbacks from the contact picker to its host.
 */
public interface IPickMemberListener extends IOnFragmentInteractionBaseListener {
    /**
     * 选择联系人控件最大选择数量超限
     *
     * @param limitCnt 限制的最大选择联系人数量
     */
    void onCntOverLimit(int limitCnt);

    /**
     * 选择联系人完成
     */
    void completed();

    /**
     * 更新GalleryView
     *
     * @param data        更新的数据
     * @param isSelected  是否选中
     * @param isContact   是否为联系人
     */
    void updateGalleryView(BasePickEntity data, boolean isSelected, boolean isContact);
    /**
     * 选中联系人
     */
    void onAvatarClicked(String id, BasePickEntity data);
    /**
     * 删除EditText内容
     *
     */
    void clearEditext();
    //选择联系人刷新
    void refreshGalleryAndTitle();
}
