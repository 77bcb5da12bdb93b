/*
 * Event posted by PickPresenter after a load; its public list starts empty and is filled before
 * posting.
 */
package com.renlelia.gzb.presenter.pick;

import com.renlelia.gzb.adapter.pick.PickItem;

import java.util.ArrayList;
import java.util.List;

public class PickResult {
    public List<PickItem> items = new ArrayList<>();
}
