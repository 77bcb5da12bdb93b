/*
 * Host contract for file-manager fragments: tracks selection by ManagerFile or path, handles
 * clicks on items of type T, takes updated message lists and asks for refreshes.
 */
package com.renlelia.gzb.listener;

import com.renlelia.gzb.model.ManagerFile;

import java.util.List;

public interface IFileManagerListener<T> extends IOnFragmentInteractionBaseListener {

    boolean onChooseChanged(boolean checkChoose, ManagerFile managerFile);

    void onItemClick(T managerFile);

    boolean  isFileSelected(String filePath);

    void onChooseChanged(boolean checkChoose, String filePath);

    void notifyDataSetChanged();

    List<ManagerFile> getAllSelectedManagerFiles();

    void onFileMessageListChanged(List<T> filemessageList);

}
