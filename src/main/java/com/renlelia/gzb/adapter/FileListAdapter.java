/*
 * Fills a list of file-select rows from MenuEntry items for the host FileSelectActivity. getView
 * reuses rows through FileViewHolder and colors the row at selectedPosition blue and the others
 * gray. It sets the title, and uses the entry's url as a second line of text. It then hands the
 * icon to loadThumbnail. loadThumbnail shows the entry's own drawable if it has one, otherwise the
 * resource id stored in count; for the image resource it loads a picture through Glide, using a
 * cached thumbnail file in place of the subtitle path when that file exists.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.MenuEntry;
import com.renlelia.gzb.ui.activity.FileSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    String tag = "FileManagerListAdapter";

  /**
   * Folder of cached thumbnails on external storage. loadThumbnail appends the entry title with
   * every dot removed, so the title "a.b.jpg" is looked up as "abjpg" in this folder.
   */
  final String imageCacheDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/mediacenter/imgcache/";

    private Context context;
    /**
     * The constructor assigns the caller's list here, not a copy, so changes the caller makes show
     * up after notifyDataSetChanged.
     */
    public List<MenuEntry> files = new ArrayList<MenuEntry>();// 用来导入数据源
    /**
     * -1 means no row is highlighted; getView compares this value with each position.
     */
    private int selectedPosition = -1;// 选中的位置
    LayoutInflater inflater;
    FileSelectActivity activity;

    // 构造函数，目的是为了传递上下文
    public FileListAdapter(FileSelectActivity activity, List<MenuEntry> files) {
        this.context = activity;
        inflater = LayoutInflater.from(activity);
        this.files = files;
        this.activity = activity;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder holder;
        // A row is inflated only when there is no recycled view; the holder is kept as the view's
        // tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            holder = new FileViewHolder();
            convertView = inflater.inflate(R.layout.file_select_list_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
            holder.sizeView = (TextView) convertView.findViewById(R.id.file_size);
            holder.iconView = (ImageView) convertView.findViewById(R.id.file_img);
            convertView.setTag(holder);
        }else{
            holder = (FileViewHolder) convertView.getTag();
        }
        // Both colors are set in each branch because a recycled row may still carry the blue of a
        // previously selected position.
        if(selectedPosition >= 0 && position == selectedPosition){
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.blue_35b8fc));
            holder.sizeView.setTextColor(activity.getResources().getColor(R.color.blue_35b8fc));
        }else{
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.gray_525252));
            holder.sizeView.setTextColor(activity.getResources().getColor(R.color.gray_525252));
        }
        loadThumbnail(holder.iconView, files.get(position));
        holder.nameView.setText(files.get(position).getTitle());
        // An empty url hides the second line with GONE, so the row collapses to the title alone.
        if (!files.get(position).getUrl().equals("")) {
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(files.get(position).getUrl());
        } else {
            holder.sizeView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void loadThumbnail(ImageView imageView,MenuEntry entry) {
        // Cancels any Glide load still pending on this recycled ImageView, so a late result for an
        // earlier entry cannot overwrite this one.
        Glide.clear(imageView);
        if (entry.getIcon() != null) {
            imageView.setImageDrawable(entry.getIcon());
        } else {
            // Here count is used as a drawable resource id; zero or less leaves the view blank.
            int count = entry.getCount();
            if (count > 0) {
                imageView.setImageResource(count);
            } else {
                imageView.setImageDrawable(null);
            }
            // Only the image resource starts a Glide load. The load replaces the resource set
            // above and falls back to the same resource on error.
            switch (count){
                case R.drawable.image:
                    // 优先使用缓存的缩略图
                    String url = entry.getSubtitle();
                    String cacheFile = imageCacheDir + entry.getTitle().replace(".", "");
                    File cacheThum = new File(cacheFile);
                    String path;
                    if (!cacheThum.exists()) {
                        path = url;
                    } else {
                        path = cacheFile;
                    }
                    Glide.with(context).load(path).centerCrop().error(R.drawable.image).into(imageView);
            }
        }
    }

    /**
     * Does not redraw by itself; the new highlight appears once notifyDataSetChanged runs.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    public static class FileViewHolder{
        public TextView nameView;
        public TextView sizeView;
        public ImageView iconView;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
