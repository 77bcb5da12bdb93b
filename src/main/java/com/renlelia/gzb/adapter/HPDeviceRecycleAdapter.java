/*
 * Lists device entries, each a profile and contact pair, in a RecyclerView with marquee text for
 * the device and channel names. Data is replaced by posting to the main looper, so replaceDevices
 * can be called from any thread. The new list is installed and the view notified in one posted
 * task, and the previous list is emptied in a second task posted after it. Bound rows get a click
 * listener that reports the live adapter position and the bound pair, and recycling resets the
 * text, the marquee and the listener.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renlelia.gzb.R;
import com.renlelia.gzb.model.org.ProfileContactPair;
import com.renlelia.gzb.view.MarqueeTextView;

import java.util.List;

public class HPDeviceRecycleAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<ProfileContactPair> devices;
    private OnItemClickListener itemClickListener;

    public HPDeviceRecycleAdapter(Context context, List<ProfileContactPair> data) {
        this.context = context;
        this.devices = data;
    }

    /**
     * The caller's previous list is emptied, so it must not be reused once it has been replaced.
     */
    public void replaceDevices(List<ProfileContactPair> data) {
        final List<ProfileContactPair> result = swapDevices(data);

        if (result != null) {
            // Posted after the swap task on the same main looper, so it runs only after the
            // adapter has switched to the new list and the old one is no longer shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    result.clear();
                }
            });
        }
    }

    /**
     * Returns the list being replaced, or null when the same reference is passed again; in that
     * case nothing is posted or notified.
     */
    private List<ProfileContactPair> swapDevices(final List<ProfileContactPair> newData) {
        List<ProfileContactPair> old = null;

        if (newData != devices) {
            old = devices;

            // The refresh is posted to the main thread, so this may be called from a worker. The
            // new data is assigned in the same post, so devices and the RecyclerView count change
            // together.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    devices = newData;
                    notifyDataSetChanged();
                }
            });
        }

        return old;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public DeviceViewHolder createItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.huaping_device_item_view, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public void bindViewHolder(final DeviceViewHolder holder, final int position) {

        final ProfileContactPair deviceInfo = devices.get(position);
        String profileInfo = deviceInfo.getProfile().getSignature();
        String contactInfo = deviceInfo.getContact().getName();
        holder.nameText.setText(profileInfo);
        holder.nameText.setMarqueeEnable(true);
        holder.channelText.setText(contactInfo);
        holder.channelText.setMarqueeEnable(true);

        // A contact sort order of exactly 1 gets the default_moviepic_n icon and a dark name. Any
        // other value, such as 0 or 2, gets default_moviepic_d with both lines grey.
        if (deviceInfo.getContact().getSortOrder() == 1) {
            holder.iconImage.setImageResource(R.drawable.default_moviepic_n);
            holder.nameText.setTextColor(context.getResources().getColor(R.color.black_111111));
            holder.channelText.setTextColor(context.getResources().getColor(R.color.gray_999999));
        } else {
            holder.iconImage.setImageResource(R.drawable.default_moviepic_d);
            holder.nameText.setTextColor(context.getResources().getColor(R.color.gray_999999));
            holder.channelText.setTextColor(context.getResources().getColor(R.color.gray_999999));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the click happens, so moves after binding are
                    // reflected, while the pair is the one captured at bind time.
                    itemClickListener.onItemClick(holder.itemView,holder.getAdapterPosition(), deviceInfo);
                }
            }
        });

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((DeviceViewHolder)holder);
    }

    public void recycleViewHolder(DeviceViewHolder holder) {
        super.onViewRecycled(holder);
        // Clears the text, stops the marquee and drops the listener, so a recycled row holds no
        // stale data or click target until it is bound again.
        holder.nameText.setText("");
        holder.nameText.setMarqueeEnable(false);
        holder.channelText.setText("");
        holder.channelText.setMarqueeEnable(false);
        holder.itemView.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return devices != null ? devices.size() : 0;
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public MarqueeTextView nameText;
        public MarqueeTextView channelText;
        public ImageView iconImage;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = (MarqueeTextView) itemView.findViewById(R.id.tv_device_name);
            channelText = (MarqueeTextView) itemView.findViewById(R.id.tv_channel_name);
            iconImage = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, ProfileContactPair task);
    }
}
