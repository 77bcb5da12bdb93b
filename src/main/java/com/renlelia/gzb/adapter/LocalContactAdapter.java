/*
 * Shows local contacts in a RecyclerView, one row per Pair2 whose value is a LocalContact, with
 * name, number, a call button and a tap that opens a name card. Data arrives only through
 * setItems, which moves to the main looper, swaps in the new list, clears the old one, then
 * rescans the list so that runs of equal tags become sections. The section names and sizes feed a
 * ContactSectionIndexer held in sectionIndexer, which maps list positions to section indices and
 * back. Row ids are the contacts' row ids, because the constructor switches stable ids on.
 */
package com.renlelia.gzb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.LocalContactActivity;
import com.renlelia.gzb.ui.activity.LocalNameCardActivity;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.view.Pair2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalContactAdapter extends RecyclerView.Adapter<LocalContactAdapter.LocalContactViewHolder> {

    /**
     * The current list. The adapter never edits it in place; after a swap the previous list is
     * cleared, so callers must not keep using a list they handed over.
     */
    private List<Pair2> items = new ArrayList<>();

    /**
     * Section names in list order, one per run of equal tags. Rebuilt on every setItems and shared
     * with the indexer, which trims them in place.
     */
    private String[] sectionNames;

    /**
     * Item count per section, parallel to sectionNames; the indexer turns these into start
     * positions.
     */
    private int[] sectionCounts;

    /**
     * Number of tag runs found by rebuildSections; it sizes the two arrays above.
     */
    private int sectionCount = 0;

    private Context context;

    /**
     * The context must be an Activity, and a LocalContactActivity when a voice gateway exists,
     * because the click handlers in bindHolder cast it.
     */
    public LocalContactAdapter(Context context) {
        this.context = context;
        // getItemId returns contact row ids only while this flag is on, letting RecyclerView match
        // rows by contact across notifyDataSetChanged.
        setHasStableIds(true);
    }

    public void setItems(final List<Pair2> latestItems) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setItems(latestItems);
                }
            });
            return;
        }
        // The old list is cleared only after the new one is installed. Passing the current list
        // again makes swapItems return null, so that list is kept, no change is notified, and only
        // the sections are recomputed.
        List<Pair2> oldItems = swapItems(latestItems);
        if (oldItems != null) {
            oldItems.clear();
        }
        rebuildSections();
    }

    private List<Pair2> swapItems(List<Pair2> latestItems) {
        List<Pair2> oldItems = items;
        if (latestItems == oldItems) {
            oldItems = null;
        } else {
            items = latestItems;
            if (latestItems != null) {
                // setItems may be called off the UI thread, but it re-posts itself to the main
                // looper, so the swap, the refresh and the section rebuild all happen together on
                // the main thread.
                notifyDataSetChanged();
            }
        }
        return oldItems;
    }

    private void rebuildSections() {
        // Two passes: this one only counts runs so the arrays can be sized exactly, and
        // computeSections fills them. Example: tags A,A,B,B,B,C give sectionCount 3.
        sectionCount = 0;
        String tag = null;
        for (int idx = 0; idx < items.size(); idx++) {
            Pair2 item = items.get(idx);
            if (idx == 0 || !isSameSection(tag, item.getTag())) {
                sectionCount++;
                tag = item.getTag();
            }
        }
        computeSections();
        // The indexer is replaced on every rebuild. An empty list yields zero-length arrays and an
        // indexer that answers -1 to every query.
        sectionIndexer = new ContactSectionIndexer(sectionNames, sectionCounts);
    }

    private void computeSections() {
        sectionNames = new String[sectionCount];
        sectionCounts = new int[sectionCount];
        String curSectionTag = null;
        int sectionIndex = 0;
        int count = 0;
        for (int idx = 0; idx < items.size(); idx++) {
            // count grows for every item, including the first item of a new section, before the
            // section check runs.
            count++;
            String tmp = items.get(idx).getTag();
            if (idx == 0 || !isSameSection(curSectionTag, tmp)) {
                curSectionTag = tmp;
                sectionNames[sectionIndex] = curSectionTag;
                // Section 0's count was never reset and already includes the new section's first
                // item, hence count-1. For later sections the reset to 0 skipped their own first
                // item while the new item was counted, so count equals the previous section's
                // size. With A,A,B,B,B,C: counts[0]=3-1=2 and counts[1]=3.
                if (sectionIndex == 1) {
                    sectionCounts[0] = count - 1;
                } else if(sectionIndex != 0) {
                    sectionCounts[sectionIndex - 1] = count;
                }
                count = idx == 0 ? count : 0;
                sectionIndex++;
            } else if (idx == items.size() - 1) {
                sectionCounts[sectionIndex - 1] = count + 1;
            }
        }
    }

    /** Compare 2 item if they are the same section. */
    private boolean isSameSection(String tag1, String tag2) {
        // Null-safe equality; two null tags count as the same section.
        return tag1 == null ? tag2 == null : tag1.equals(tag2);
    }

    public LocalContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.localcontact_list_item, parent, false);
        return new LocalContactViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Stays -1 when the Pair2 carries no contact.
        long id = -1;
        if (hasStableIds()) {
            // The cast assumes every Pair2 value is a LocalContact.
            final LocalContact contact = (LocalContact) items.get(position).getValue();
            if (contact != null) {
                id = contact.getRowId();
            }
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void bindHolder(LocalContactViewHolder holder, int position) {

        final LocalContact contact = (LocalContact) items.get(position).getValue();
        String name = contact.getName();
        String phoneNum = contact.getPhoneNum();
        // A row without a name shows the number in both text views.
        holder.nameText.setText(TextUtils.isEmpty(name) ? phoneNum : name);
        holder.phoneText.setText(phoneNum);
        // Every row gets the default circle avatar; no per-contact picture is loaded here.
        Drawable defaultDrawable = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
        GzbAvatarUtils.setCircleAvatar(context, holder.avatar, defaultDrawable, "");

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallNumber callNumber;
                // With a voice gateway the call goes through CallMenuUtils with the raw name,
                // which may be empty unlike the displayed text. Otherwise PhoneUtil places it from
                // the Activity.
                if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {

                    callNumber = new CallNumber();
                    callNumber.setUserName(name);
                    callNumber.setCallNumber(phoneNum);
                    callNumber.setShowMode(ShowMode.SHOW);
                    CallMenuUtils.callPhoneNumber((LocalContactActivity) context ,callNumber, null);

                }else {
                    PhoneUtil.callPhone((Activity)context, phoneNum);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Name and number are read from the contact at tap time and passed under the keys
                // callName and callNum.
                Intent intent = new Intent(context, LocalNameCardActivity.class);
                intent.putExtra("callName", contact.getName());
                intent.putExtra("callNum", contact.getPhoneNum());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public void onBindViewHolder(LocalContactViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public LocalContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Null until the first setItems; each rebuild replaces it rather than updating it.
     */
    protected SectionIndexer sectionIndexer = null;

    /**
     * Answers SectionIndexer queries from an array of section start positions.
     */
    class ContactSectionIndexer implements SectionIndexer {
        private final String[] sections;

        private final int[] counts;

        /** After the index is constructed, sections[i] corresponds to the items from position
         * counts[i] to (count[i+1]-1). <P> For example, if sections = ['a','b','t'] and
         * counts = [0,10,50], then the 'a' section is from position 0-9, the 'b' section is from
         * position 10-49 and the 't' section starts with position 50. */
        public ContactSectionIndexer(String[] sections, int[] counts) {
            if (sections == null || counts == null) {
                throw new NullPointerException();
            }

            if (sections.length != counts.length) {
                throw new IllegalArgumentException(
                        "The sections and counts arrays must have the same length");
            }

            this.sections = sections;
            // The names array is adopted and trimmed in place, so the adapter's sectionNames sees
            // the same edits. counts is copied into a new array of running start offsets: sizes
            // [2,3,1] become [0,2,5].
            this.counts = new int[counts.length];

            int offset = 0;
            for (int i = 0; i < counts.length; i++) {
                if (this.sections[i] == null) {
                    this.sections[i] = ""; // In case it's null
                } else {
                    this.sections[i] = this.sections[i].trim();
                }
                this.counts[i] = offset;
                offset += counts[i];
            }
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            if (section < 0 || counts.length == 0) {
                return -1;
            }
            // Negative sections and an empty index give -1. A section past the end falls back to
            // counts[0], which is always 0.
            return section > counts.length - 1 ? counts[0] : counts[section];
        }

        @Override
        public int getSectionForPosition(int position) {
            if (position < 0) {
                return -1;
            }
            // With offsets [0,2,5], position 3 misses with -3 and gives section 1, while position
            // 5 hits index 2 directly.
            int index = Arrays.binarySearch(counts, position);

            // On a miss, the section holding the position is the one just before
            // the insertion point.
            return index < 0 ? -index - 2 : index;
        }
    }

    /**
     * Caches the row's child views, looked up once when the row is inflated.
     */
    public static class LocalContactViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView phoneText;
        public ImageView userImage;
        public ImageView callButton;

        public LocalContactViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.avatar_view);
            nameText = (TextView) view.findViewById(R.id.name_text);
            phoneText = (TextView) view.findViewById(R.id.phonenum_text);
            userImage = (ImageView) view.findViewById(R.id.gzb_user_img);
            callButton = (ImageView) view.findViewById(R.id.call_img);
        }

    }
}
