/*
 * Feeds a grid of local images and videos, merged into one list sorted newest first, with an
 * optional camera cell at position 0. Images are GroupMember objects whose jid holds the file path
 * and videos are LocalVideo objects; setImages and setVideos each replace their half and rebuild
 * mergedItems. Selection is kept twice: per kind in selectedImages and selectedVideos for
 * membership checks, and across both kinds in selectedItems, whose order gives the number on each
 * checkmark badge. getView picks a holder by view type, and every cell is given a height of one
 * third of the screen width.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DensityUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.GroupMember;
import com.renlelia.gzb.model.LocalVideo;
import com.renlelia.gzb.view.TextDrawable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocalMediaAdapter extends BaseAdapter {
    private Context context;
    //merged collection that includes both images & videos
    private List<Object> mergedItems;
    /**
     * Selected images and videos in the order they were chosen; index + 1 here is the badge
     * number, so every change to selectedImages or selectedVideos is mirrored here.
     */
    private List<Object> selectedItems;

    private List<GroupMember> images = new ArrayList<GroupMember>();
    private List<GroupMember> selectedImages = new ArrayList<GroupMember>();

    /**
     * Kept by reference when setVideos gets a non-empty list; a null or empty input clears it in
     * place.
     */
    private List<LocalVideo> videos = new ArrayList<LocalVideo>();
    private List<LocalVideo> selectedVideos = new ArrayList<LocalVideo>();

    /**
     * When true, the grid gains a leading camera cell and every item moves one position down.
     */
    private boolean showCamera = true;
    /**
     * When false, holders hide the checkmark instead of showing selection.
     */
    private boolean selectable = true;

    /**
     * 图片的宽和高
     */
    private int itemSize;
    /**
     * 屏幕宽度
     */
    private int screenWidth;

    private LayoutInflater inflater;

    public LocalMediaAdapter(Context context, boolean showCamera) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showCamera = showCamera;
        // Captured once here and used for every cell height in getView.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mergedItems = new LinkedList<Object>();
        selectedItems = new LinkedList<Object>();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        if (this.showCamera != showCamera) {
            this.showCamera = showCamera;
            notifyDataSetChanged();
        }
    }

    /**
     * Flips the selection; removing from selectedItems moves every later badge number down by one,
     * e.g. deselecting the first of three leaves the others showing 1 and 2.
     */
    public void toggleImage(GroupMember image) {
        if (selectedImages.contains(image)) {
            selectedImages.remove(image);
            selectedItems.remove(image);
        } else {
            selectedImages.add(image);
            selectedItems.add(image);
        }
        notifyDataSetChanged();
    }

    public void toggleVideo(LocalVideo video) {
        if (selectedVideos.contains(video)) {
            selectedVideos.remove(video);
            selectedItems.remove(video);
        } else {
            selectedVideos.add(video);
            selectedItems.add(video);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike toggleImage this is idempotent: selecting twice or deselecting an unselected image
     * changes no list, though the grid is still redrawn.
     */
    public void setImageSelected(GroupMember image, boolean isSelected) {
        if (isSelected) {
            if (!selectedImages.contains(image)) {
                selectedImages.add(image);
                selectedItems.add(image);
            }
        } else {
            if (selectedImages.contains(image)) {
                selectedImages.remove(image);
                selectedItems.remove(image);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 通过图片路径设置默认选择
     */
    public void selectImagesByPaths(ArrayList<String> resultList) {
        // Looks each path up in images, so setImages must come first; unmatched paths are skipped
        // and matches are added without a duplicate check. The grid redraws when any image is
        // selected after the loop, including ones selected earlier.
        for (String path : resultList) {
            GroupMember image = findImageByPath(path);
            if (image != null) {
                selectedImages.add(image);
                selectedItems.add(image);
            }
        }
        if (selectedImages.size() > 0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Matches the path against jid ignoring case and returns the first hit, or null when none
     * matches or the list is empty.
     */
    private GroupMember findImageByPath(String path) {
        if (images != null && images.size() > 0) {
            for (GroupMember image : images) {
                if (image.jid.equalsIgnoreCase(path)) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * Clears only the image part of the selection, keeping selected videos and their order; a
     * non-empty list is kept by reference, while a null or empty one empties the current list.
     */
    public void setImages(List<GroupMember> imageList) {
        //移除之前选中的酒不在集合里
        selectedItems.removeAll(selectedImages);
        selectedImages.clear();
        if (imageList != null && imageList.size() > 0) {
            images = imageList;
        } else {
            images.clear();
        }

        mergedItems.clear();
        // Videos are added before images and Collections.sort is stable, so an image and a video
        // with equal times show the video first.
        mergedItems.addAll(videos);
        mergedItems.addAll(images);
        sortByTime(mergedItems);

        notifyDataSetChanged();
    }

    /**
     * 降序
     */
    private void sortByTime(List<Object> items) {
        // Descending by time, e.g. times 300, 100, 200 become 300, 200, 100; objects of any other
        // class count as time 0 and sink to the end.
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                long o1Time = 0;
                long o2Time = 0;
                if (o1 instanceof GroupMember) {
                    o1Time = ((GroupMember) o1).time;
                } else if (o1 instanceof LocalVideo) {
                    o1Time = ((LocalVideo) o1).getTime();
                }
                if (o2 instanceof GroupMember) {
                    o2Time = ((GroupMember) o2).time;
                } else if (o2 instanceof LocalVideo) {
                    o2Time = ((LocalVideo) o2).getTime();
                }
                return Long.valueOf(o2Time).compareTo(o1Time);
            }
        });
    }

    /**
     * 替换集合中图片对象
     */
    public void replaceImage(GroupMember oldImage, GroupMember newImage) {
        // The entry keeps its object identity, so any list holding it now sees the new path, name
        // and time, while a copy carrying the old values is inserted right after it and images
        // grows by one.
        int index = images.indexOf(oldImage);
        if (-1 != index) {
            GroupMember oldMe = images.get(index);
            GroupMember backUp = new GroupMember(oldMe);
            images.add(index + 1, backUp);
            oldMe.jid = newImage.jid;
            oldMe.name = newImage.name;
            oldMe.time = newImage.time;

            mergedItems.clear();
            mergedItems.addAll(videos);
            mergedItems.addAll(images);
            sortByTime(mergedItems);
            notifyDataSetChanged();
        }
    }

    /**
     * Stays 0 until set; holders load thumbnails only while it is positive, and a change redraws
     * the grid.
     */
    public void setItemSize(int size) {
        if (itemSize != size) {
            itemSize = size;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Camera, image and video, matching the values 0, 1 and 2 returned by getItemViewType.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With the camera shown, position 0 is the camera tile; every other cell reports the
        // type of its item.
        if (showCamera && position == 0) {
            return 0;
        } else {
            Object item = getItem(position);
            if (item instanceof GroupMember) {
                return 1;
            } else if (item instanceof LocalVideo) {
                return 2;
            }
        }
        // Anything else, including a null item, is treated as an image.
        return 1;
    }

    @Override
    public int getCount() {
        // Example: three merged items with the camera shown give four cells.
        return showCamera ? mergedItems.size() + 1 : mergedItems.size();
    }

    @Override
    public Object getItem(int position) {
        // With the camera shown, position 0 has no item and later positions move back one, e.g.
        // position 3 returns mergedItems.get(2).
        if (showCamera) {
            if (position == 0) {
                return null;
            }
            return mergedItems.get(position - 1);
        } else {
            return mergedItems.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        LocalImageViewHolder imageViewHolder = null;

        // The camera cell is inflated fresh each time; its null tag makes an image or video branch
        // that receives this view inflate its own layout instead of reusing it.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.list_item_camera, parent, false);
            view.setTag(null);
        } else if (viewType == 1) {
            // The recycled view is reused only when its tag already holds an image holder;
            // otherwise a new layout and holder are created.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_image, parent, false);
                imageViewHolder = new LocalImageViewHolder(view);
            } else {
                imageViewHolder = (LocalImageViewHolder) view.getTag();
                if (imageViewHolder == null) {
                    view = inflater.inflate(R.layout.list_item_image, parent, false);
                    imageViewHolder = new LocalImageViewHolder(view);
                }
            }

            if (imageViewHolder != null) {
                imageViewHolder.bind((GroupMember) getItem(position));
            }
        } else if (viewType == 2) {
            LocalVideoViewHolder videoViewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_video, parent, false);
                videoViewHolder = new LocalVideoViewHolder(view);
            } else {
                videoViewHolder = (LocalVideoViewHolder) view.getTag();
                if (videoViewHolder == null) {
                    view = inflater.inflate(R.layout.list_item_video, parent, false);
                    videoViewHolder = new LocalVideoViewHolder(view);
                }
            }

            if (videoViewHolder != null) {
                videoViewHolder.bind((LocalVideo) getItem(position));
            }
        }

        // Applies to every cell, camera included; the params exist because each layout is inflated
        // against parent.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = screenWidth / 3;
        return view;
    }

    public void setVideos(List<LocalVideo> videoList) {
        //移除之前选中的酒不在集合里
        selectedItems.removeAll(selectedVideos);
        selectedVideos.clear();
        if (videoList != null && videoList.size() > 0) {
            videos = videoList;
        } else {
            videos.clear();
        }

        mergedItems.clear();
        mergedItems.addAll(videos);
        mergedItems.addAll(images);
        sortByTime(mergedItems);

        notifyDataSetChanged();
    }

    /**
     * Holder for an image cell; it stores itself as the view's tag so getView can find it on
     * reuse.
     */
    class LocalImageViewHolder {
        ImageView thumbnail;
        ImageView checkmark;

        LocalImageViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.image);
            checkmark = (ImageView) view.findViewById(R.id.checkmark);
            view.setTag(this);
        }

        /**
         * A null image leaves the recycled cell showing whatever it showed before.
         */
        void bind(GroupMember image) {
            if (image != null) {
                if (selectable) {
                    checkmark.setVisibility(View.VISIBLE);
                    if (selectedImages.contains(image)) {
                        // The badge counts across images and videos, e.g. an image chosen after
                        // two videos shows 3.
                        int index = selectedItems.indexOf(image);

                        Context context = checkmark.getContext();
                        int iconSize = DensityUtils.dpToPx(context, 22);
                        TextDrawable iconDrawable = TextDrawable.builder().beginConfig()
                                .textColor(Color.WHITE)
                                .width(iconSize).height(iconSize)
                                .fontSize(iconSize * 2 / 3)
                                .bold()
                                .endConfig()
                                .buildRound(String.valueOf(index + 1), ContextCompat.getColor(context, R.color.green_00bb00));
                        checkmark.setImageDrawable(iconDrawable);
                    } else {
                        checkmark.setImageResource(android.R.color.transparent);
                    }
                } else {
                    checkmark.setVisibility(View.GONE);
                }

                // jid is used as the local file path.
                File imageFile = new File(image.jid);
                Logger.d("", "bindData: mItemSize " + itemSize);
                // Loading waits for setItemSize; the thumbnail is decoded as an itemSize square
                // and center-cropped.
                if (itemSize > 0) {
                    Glide.with(context)
                            .load(imageFile)
                            .placeholder(R.drawable.default_error)
                            .error(R.drawable.default_error)
                            .override(itemSize, itemSize)
                            .centerCrop()
                            .into(thumbnail);
                }
            }
        }
    }

    class LocalVideoViewHolder {
        ImageView thumbnail;
        ImageView checkmark;
        TextView durationText;

        LocalVideoViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.image);
            checkmark = (ImageView) view.findViewById(R.id.checkmark);
            durationText = (TextView) view.findViewById(R.id.duration);
            view.setTag(this);
        }

        /**
         * Uses the same badge rules as images, with numbering shared through selectedItems.
         */
        void bind(LocalVideo video) {
            if (video != null) {
                if (selectable) {
                    checkmark.setVisibility(View.VISIBLE);
                    if (selectedVideos.contains(video)) {
                        int index = selectedItems.indexOf(video);

                        Context context = checkmark.getContext();
                        int iconSize = DensityUtils.dpToPx(context, 22);
                        TextDrawable iconDrawable = TextDrawable.builder().beginConfig()
                                .textColor(Color.WHITE)
                                .width(iconSize).height(iconSize)
                                .fontSize(iconSize * 2 / 3)
                                .bold()
                                .endConfig()
                                .buildRound(String.valueOf(index + 1), ContextCompat.getColor(context, R.color.green_00bb00));
                        checkmark.setImageDrawable(iconDrawable);
                    } else {
                        checkmark.setImageResource(android.R.color.transparent);
                    }
                } else {
                    checkmark.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(video.getPath())) {
                    File imageFile = new File(video.getPath());
                    Logger.d("", "bindData: mItemSize " + itemSize);
                    if (itemSize > 0) {
                        // Video thumbnails skip the disk cache and are requested at original size,
                        // then center-cropped; a missing path sets the default image directly
                        // instead.
                        Glide.with(context)
                                .load(imageFile)
                                .placeholder(R.drawable.gzb_default_image)
                                .error(R.drawable.gzb_default_image)
                                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .centerCrop()
                                .into(thumbnail);
                    }
                } else {
                    thumbnail.setImageResource(R.drawable.gzb_default_image);
                }

                // An hour or more adds the hours field: 3,723,000 ms shows 01:02:03, while 75,000
                // ms shows 01:15.
                SimpleDateFormat simpleDateFormat = (video.getDuration() >= DateUtils.HOUR_IN_MILLIS)
                        ? new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                        : new SimpleDateFormat("mm:ss", Locale.ENGLISH);
                // the duration is formatted as an offset from the epoch, so no zone shift may apply
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                durationText.setText(simpleDateFormat.format(new Date(video.getDuration())));
            }
        }
    }
}
