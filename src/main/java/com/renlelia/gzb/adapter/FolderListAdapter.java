/*
 * Shows image folders for a picker, with an extra first row that stands for all pictures. Row 0
 * maps to a null folder and row n maps to folders[n-1], so getCount is one more than the folder
 * count. The all-pictures row shows the member total of every folder and uses the first folder's
 * owner path as its cover. Every other row binds its name, count and cover through
 * FolderViewHolder. selectedIndex marks one row with the indicator and starts at 0, the
 * all-pictures row.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.ImageFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
  private List<ImageFolder> folders = new ArrayList<ImageFolder>();
  private Context context;
  private LayoutInflater inflater;
  /**
   * Pixel size read from a dimension resource; every cover is decoded at this square size before
   * centerCrop.
   */
  int coverSize;
  int selectedIndex = 0;

  public FolderListAdapter(Context context) {
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.dim_72_dp);
  }

  public void setFolders(ArrayList<ImageFolder> folders) {
    // A non-empty list replaces the field by reference. Null or empty clears the current list
    // object in place, and after an earlier non-empty call that object is the caller's own list.
    if (folders != null && folders.size() > 0) {
      this.folders = folders;
    } else {
      this.folders.clear();
    }
    notifyDataSetChanged();
  }

  // 第一项为“全部图片”
  @Override public int getCount() {
    return folders.size() + 1;
  }

  @Override public Object getItem(int position) {
    return getFolder(position);
  }

  public ImageFolder getFolder(int position) {
    // Callers must treat null as the all-pictures row, not as a missing folder.
    if (position == 0) {
      return null;
    }
    return folders.get(position - 1);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    FolderViewHolder holder = null;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_folder, parent, false);
      holder = new FolderViewHolder(convertView);
    } else {
      holder = (FolderViewHolder) convertView.getTag();
    }
    if (holder != null) {
      if (position == 0) {
        holder.nameView.setText(context.getResources().getString(R.string.all_picture));
        holder.sizeView.setText(countAllImages() + context.getResources()
            .getString(R.string.picture_count));
        // With no folders the all-pictures row starts no Glide load, so its cover keeps whatever
        // the reused view already shows.
        if (folders.size() > 0) {
          Glide.with(context)
              .load(new File(folders.get(0).owner.path))
              .placeholder(R.drawable.default_error)
              .error(R.drawable.default_error)
              .override(coverSize, coverSize)
              .centerCrop()
              .into(holder.coverView);
        }
      } else {
        holder.bind(getFolder(position));
      }

      // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether they are
      // selected or not.
      if (selectedIndex == position) {
        holder.indicatorView.setVisibility(View.VISIBLE);
      } else {
        holder.indicatorView.setVisibility(View.INVISIBLE);
      }
    }
    return convertView;
  }

  private int countAllImages() {
    int allCount = 0;
    if (folders != null && folders.size() > 0) {
      for (ImageFolder folder : folders) {
        // Example: folders holding 3 and 5 members give 8 on the all-pictures row.
        allCount += folder.members.size();
      }
    }
    return allCount;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setSelectedIndex(int selectedIndex) {
    // An unchanged index returns early, so no redraw of the whole list is triggered.
    if (this.selectedIndex == selectedIndex) {
      return;
    }

    this.selectedIndex = selectedIndex;
    notifyDataSetChanged();
  }

  class FolderViewHolder {
    ImageView coverView;
    TextView nameView;
    TextView sizeView;
    ImageView indicatorView;

    FolderViewHolder(View rootView) {
      coverView = (ImageView) rootView.findViewById(R.id.cover);
      nameView = (TextView) rootView.findViewById(R.id.name);
      sizeView = (TextView) rootView.findViewById(R.id.size);
      indicatorView = (ImageView) rootView.findViewById(R.id.indicator);
      // Storing the holder as the tag is what lets getView get it back from a recycled view.
      rootView.setTag(this);
    }

    void bind(ImageFolder f) {
      String imageCount = String.format(context.getResources().getString(R.string.image_count),
          f.members.size());
      nameView.setText(f.id);
      sizeView.setText(imageCount);
      Glide.with(context)
          .load(new File(f.owner.path))
          .placeholder(R.drawable.default_error)
          .error(R.drawable.default_error)
          .override(coverSize, coverSize)
          .centerCrop()
          .into(coverView);
    }
  }
}
