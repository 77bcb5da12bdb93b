/*
 * Drives the in-call conference grid, where each member cell shows an avatar whose shade, border
 * and title reflect the member's call state, a mute icon or live volume wave depending on role,
 * video start or stop buttons, and a name with an optional phone icon. Binding reads several flags
 * and a per-member volume map set through setters, plus the local id, the current SIP call and the
 * current IM user; none of the setters rebinds anything by itself. Each bound holder stores itself
 * as its item view's tag, so refreshVolumeViews can push new volume data into the visible cells
 * through updateVolumeView without a full rebind. Avatar taps go to an OnItemClickListener, which
 * has a separate callback for the add_btn placeholder.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.VolumeCtrlPkg;
import com.syvitec.sdk.conf.type.MemberRole;
import com.syvitec.sdk.conf.type.MemberState;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.uisdk.R;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.view.CircleImageView;
import com.renlelia.gzb.view.VolumeWaveView;

import java.util.List;
import java.util.Map;

public class GzbConfControlGridAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Volume data keyed by member id. refreshVolumeViews reads it without a null check, so it has
     * to be set before that call whenever members is non-empty.
     */
    private Map<Integer, VolumeCtrlPkg>volumeMap;
    private List<ConfMemberInfo>members;

    /**
     * Compared with each member's id to choose which role counts as muted: ROLE_AUDIENCE for other
     * members, ROLE_CHAIRMAN_MUTE for this id.
     */
    private GzbId localGzbId;

    /**
     * When false, the current user's connected cell never offers the video start button.
     */
    private boolean callControlEnabled = false;
    /**
     * When true, the video icons get a white or green color filter; when false, no filter is
     * applied in bind.
     */
    private boolean videoIconTinted = false;
    /**
     * Gates both showing the volume wave and feeding it data, in bind and in updateVolumeView.
     */
    private boolean volumeWaveEnabled = false;

    /**
     * Kept while attached; refreshVolumeViews uses it for the visible range and to find child
     * views.
     */
    private RecyclerView recyclerView;
    private OnItemClickListener listener;

    /**
     * The list is used as given, and later changes to it reach the grid on the next bind.
     */
    public GzbConfControlGridAdapter(Context context,List<ConfMemberInfo>members,GzbId gzbId){
        this.context = context;
        this.members = members;
        this.localGzbId = gzbId;
    }

    public void setVolumeMap(Map<Integer, VolumeCtrlPkg> volumeMap){
        this.volumeMap = volumeMap;
    }

    /**
     * Walks only the visible positions and, for each member with an entry in volumeMap, hands the
     * matching child view to updateVolumeView.
     */
    public void refreshVolumeViews(){

        if(!CollectionUtils.isEmpty(members)){

            int startPosition = 0;
            int endPosition = getItemCount();

            if(recyclerView != null){
                // The cast requires a GridLayoutManager. Both finders return NO_POSITION (-1) when
                // nothing is visible; the start is clamped to 0 below, and an end of -1 stops the
                // loop at once.
                GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                startPosition = manager.findFirstVisibleItemPosition();
                endPosition = manager.findLastVisibleItemPosition();
            }

            // Example: first visible 4 and last visible 9 visit positions 4 to 9 and child indexes
            // 0 to 5. The size bound also stops the loop once the list has shrunk. Without a
            // RecyclerView the range runs from 0 to getItemCount(), but every view passed on is
            // null, so updateVolumeView only logs.
            for(int position = Math.max(startPosition, 0);
                position <= endPosition && position < members.size(); position++){

                ConfMemberInfo member = members.get(position);

                if(volumeMap.containsKey(member.getMemberId())){
                    // child views are indexed relative to the first visible item
                    View convertView = recyclerView != null ? recyclerView.getChildAt(position - startPosition) : null;
                    updateVolumeView(position,convertView);
                }
            }

        }

    }

    public void setCallControlEnabled(boolean enabled){
        this.callControlEnabled = enabled;
    }

    public void setVideoIconTinted(boolean videoIconTinted) {
        this.videoIconTinted = videoIconTinted;
    }

    public void setVolumeWaveEnabled(boolean enabled){
        this.volumeWaveEnabled = enabled;
    }

    /**
     * Swaps the list without any notify call, so cells on screen keep their old binding until they
     * are rebound.
     */
    public void setMembers(List<ConfMemberInfo> members){
        this.members = members;
    }

    /**
     * Scans the whole list and keeps the last entry whose id is del_btn, then passes that single
     * entry to remove, so at most one placeholder goes per call. When nothing matches, remove is
     * given null.
     */
    public void removeDeleteButton(){

        ConfMemberInfo delBtnInfo = null;

        // the "del_btn" entry is the placeholder for the delete button
        for(ConfMemberInfo info : members){
            if(info.getGzbId().getId().equals("del_btn")){
                delBtnInfo = info;
            }
        }

        members.remove(delBtnInfo);

    }

    public void setLocalGzbId(GzbId gzbId){
        this.localGzbId = gzbId;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ControlMemberHolder
        // instances.
        bindMember((GzbConfControlGridAdapter.ControlMemberHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMemberHolder(parent,viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Each recycled holder goes through resetHolder, so it comes back with its speak icon and
        // wave hidden.
        resetHolder((ControlMemberHolder)holder);
    }

    public ControlMemberHolder createMemberHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(context);
        // No item-level click listener is set here; taps are handled only by the avatar listeners
        // that bind installs.
        View view = inflater.inflate(R.layout.gzb_conf_member_item,parent,false);
        return new GzbConfControlGridAdapter.ControlMemberHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void bindMember(ControlMemberHolder holder, int position){
        holder.bind(members.get(position), position);
    }

    /**
     * Holds the cell's views; bind restyles all of them for each member and status.
     */
    public class ControlMemberHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatarView;
        public TextView nameView;
        public ImageView speakIcon;
        public VolumeWaveView volumeWave;

        public ImageView videoStartView,videoStopView;

        public ControlMemberHolder(View convertView) {
            super(convertView);
            avatarView = (CircleImageView) convertView.findViewById(R.id.conf_ctrl_avatar_image);
            nameView = (TextView) convertView.findViewById(R.id.conf_ctrl_name_text);
            speakIcon = (ImageView) convertView.findViewById(R.id.speak_allow_btn);
            volumeWave = (VolumeWaveView) convertView.findViewById(R.id.speak_volume_img);
            videoStartView = (ImageView) convertView.findViewById(R.id.callee_video_start);
            videoStopView = (ImageView) convertView.findViewById(R.id.callee_video_stop);
        }

        void bind(final ConfMemberInfo info, int position){
            // Storing the holder as the view's tag lets updateVolumeView get it back from a plain
            // child view.
            itemView.setTag(this);

            Resources resources = itemView.getResources();
            // Only add_btn is special-cased here; every other id, del_btn included, is drawn as a
            // member below.
            if(info.getGzbId().getId().equals("add_btn")){

                StateListDrawable addDrawable = new StateListDrawable();
                addDrawable.addState(new int[]{android.R.attr.state_pressed},
                        resources.getDrawable(R.drawable.gzb_icon_newmet_add_p));
                addDrawable.addState(new int[]{},
                        resources.getDrawable(R.drawable.gzb_icon_newmet_add_n));

                GzbAvatarUtils.setCircleConfAvatar(itemView.getContext(),avatarView,addDrawable,"");

                nameView.setVisibility(View.INVISIBLE);
                speakIcon.setVisibility(View.GONE);
                volumeWave.setVisibility(View.GONE);
                videoStartView.setVisibility(View.GONE);
                videoStopView.setVisibility(View.GONE);

                // The shade, border and title are cleared because a reused holder may still carry
                // a member's styling.
                avatarView.setShadeVisibility(false);
                avatarView.setBorderWidth(0);
                avatarView.setTitleText("");

                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            listener.onAddMemberClick();
                        }
                    }
                });

            }else {

                // Set on every bind so that the listener captures this row's info, not the member
                // a reused holder showed before.
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null){
                            listener.onItemClick(info);
                        }
                    }
                });

                // A ringing member gets only the click listener; none of the styling below runs
                // for it.
                if(info.getStatus() != MemberState.STATE_RING) {
                    avatarView.setBackgroundResource(R.drawable.gzb_transparent_drawable);
                    avatarView.setBorderWidth(5);
                    avatarView.setBackgroundColor(info.getGzbId().getId());
                    // The title starts empty, and the status switch below sets waiting, calling or
                    // holding text, or an error text for idle and failed members.
                    avatarView.setTitleText("");

                    // A muted member shows the mute icon and hides the wave. A speaking member
                    // hides the icon and, when the wave is enabled, shows the wave and queues its
                    // volume entry if the map holds data.
                    if(!info.getGzbId().equals(localGzbId)) {

                        if(info.getRole() == MemberRole.ROLE_AUDIENCE){
                            speakIcon.setBackgroundResource(R.drawable.gzb_icon_met_mute);
                            speakIcon.setVisibility(View.VISIBLE);
                            volumeWave.setVisibility(View.GONE);
                        }else{
                            speakIcon.setBackgroundResource(R.drawable.gzb_icon_met_speak);
                            speakIcon.setVisibility(View.GONE);
                            if(volumeWaveEnabled){
                                volumeWave.setVisibility(View.VISIBLE);

                                if(!CollectionUtils.isEmpty(volumeMap)) {
                                    volumeWave.enqueueVolumeCtrls(volumeMap.get(info.getMemberId()));
                                }
                            }else{
                                volumeWave.setVisibility(View.GONE);
                            }
                        }

                    }else{

                        if(info.getRole() == MemberRole.ROLE_CHAIRMAN_MUTE){
                            speakIcon.setBackgroundResource(R.drawable.gzb_icon_met_mute);
                            speakIcon.setVisibility(View.VISIBLE);
                            volumeWave.setVisibility(View.GONE);
                        }else{
                            speakIcon.setBackgroundResource(R.drawable.gzb_icon_met_speak);
                            speakIcon.setVisibility(View.GONE);
                            if(volumeWaveEnabled){
                                volumeWave.setVisibility(View.VISIBLE);

                                if(!CollectionUtils.isEmpty(volumeMap)) {
                                    volumeWave.enqueueVolumeCtrls(volumeMap.get(info.getMemberId()));
                                }
                            }else{
                                volumeWave.setVisibility(View.GONE);
                            }
                        }

                    }

                    // Every case except CONNECTED and VIDEO hides the speak icon and volume wave
                    // again, so the role result above only shows for those two states.
                    switch (info.getStatus()) {

                        case STATE_IDLE:
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            // Only the idle and failed states look up an error text; their code
                            // picks the title in setErrorTitle.
                            setErrorTitle(itemView.getContext(),MemberState.STATE_IDLE,info.getErrorCode());
                            break;
                        case STATE_READY:
                            avatarView.setTitleText(resources.getString(R.string.conf_wait));
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            break;
                        case STATE_FAIL:
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            setErrorTitle(itemView.getContext(),MemberState.STATE_FAIL,info.getErrorCode());
                            break;
                        case STATE_CALLING:
                            avatarView.setTitleText(resources.getString(R.string.calling));
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            break;
                        case STATE_HOLDING:
                            avatarView.setTitleText(resources.getString(R.string.holding));
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            break;
                        case STATE_CONNECTED:

                            // A connected member never shows the stop button; only the start
                            // button can appear.
                            videoStopView.setVisibility(View.GONE);

                            // Only the current IM user's own cell can offer the start button, and
                            // only while call control is enabled and a SIP call exists; otherwise
                            // the cell is unshaded with a black border.
                            if(info.getGzbId().equals(GzbIMClient.getInstance().getCurrentUserGzbId())) {
                                if (!callControlEnabled || GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null) {
                                    avatarView.setShadeVisibility(false);
                                    avatarView.setBorderColor(resources.getColor(R.color.black_000000));
                                    videoStartView.setVisibility(View.GONE);
                                } else {
                                    avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                                    avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));

                                    videoStartView.setImageResource(R.drawable.icon_video_play);

                                    // The white filter is added only when tinting is on; with it
                                    // off, the icon keeps whatever filter the view already has.
                                    if (videoIconTinted) {
                                        videoStartView.setColorFilter(resources.getColor(R.color.white_ffffff));
                                    }

                                    videoStartView.setVisibility(View.VISIBLE);
                                }
                            }else{
                                avatarView.setShadeVisibility(false);
                                avatarView.setBorderColor(resources.getColor(R.color.black_000000));
                                videoStartView.setVisibility(View.GONE);
                            }
                            break;
                        case STATE_VIDEO:

                            // Without a current SIP call, both video buttons are hidden and the
                            // cell is unshaded.
                            if(GzbVoIPClient.getInstance().sipCallModule().getCurrentCall() == null){
                                avatarView.setShadeVisibility(false);
                                avatarView.setBorderColor(resources.getColor(R.color.black_000000));
                                videoStartView.setVisibility(View.GONE);
                                videoStopView.setVisibility(View.GONE);
                            }else{
                                avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                                avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));

                                // With a call, the current user's cell shows the stop button and
                                // every other member's cell shows the play button. When tinting is
                                // on, the icon is green for the main video and white otherwise.
                                if(info.getGzbId().equals(GzbIMClient.getInstance().getCurrentUserGzbId())){
                                    videoStartView.setVisibility(View.GONE);
                                    videoStopView.setImageResource(R.drawable.icon_video_stop);
                                    if(videoIconTinted){
                                        if(info.isMainVideo()){
                                            videoStopView.setColorFilter(resources.getColor(R.color.green_ff01cc00));
                                        }else{
                                            videoStopView.setColorFilter(resources.getColor(R.color.white_ffffffff));
                                        }
                                    }
                                    videoStopView.setVisibility(View.VISIBLE);
                                }else{
                                    videoStartView.setImageResource(R.drawable.icon_video_play);

                                    if(videoIconTinted){
                                        if(info.isMainVideo()){
                                            videoStartView.setColorFilter(resources.getColor(R.color.green_ff01cc00));
                                        }else{
                                            videoStartView.setColorFilter(resources.getColor(R.color.white_ffffffff));
                                        }
                                    }

                                    videoStartView.setVisibility(View.VISIBLE);
                                    videoStopView.setVisibility(View.GONE);
                                }
                            }
                            break;
                        default:
                            // Any other status is shaded with a white border, and all of the icons
                            // are hidden.
                            avatarView.setShadeColor(resources.getColor(R.color.black_99000000));
                            avatarView.setBorderColor(resources.getColor(R.color.white_ffffff));
                            videoStartView.setVisibility(View.GONE);
                            videoStopView.setVisibility(View.GONE);
                            speakIcon.setVisibility(View.GONE);
                            volumeWave.setVisibility(View.GONE);
                            break;

                    }

                    String name = info.getName();
                    nameView.setVisibility(View.VISIBLE);
                    // An empty or stranger name falls back to the mobile number, or to the phone
                    // number when the mobile is empty; for example, an empty mobile shows
                    // getPhone().getPhoneNumber().
                    if(TextUtils.isEmpty(name) || name.equals(resources.getString(R.string.stranger))){
                        String showNum = TextUtils.isEmpty(info.getMobile())?
                                info.getPhone().getPhoneNumber():info.getMobile();
                        nameView.setText(showNum);
                        nameView.setCompoundDrawables(null,null,null,null);
                    }else{
                        nameView.setText(name);
                    }

                    // This check always sets the compound drawables, overriding the clearing
                    // above: the white phone icon shows only for phone types other than 1 and 10,
                    // with non-empty mobile and SIP account and no '&' in the id.
                    if(info.getPhone().getType() == 1 ||
                            info.getPhone().getType() == 10 ||
                            TextUtils.isEmpty(info.getMobile()) ||
                            TextUtils.isEmpty(info.getSipAccount()) ||
                            info.getGzbId().getId().contains("&")){
                        nameView.setCompoundDrawables(null,null,null,null);
                    }else{
                        Drawable stateIcon = resources.getDrawable(R.drawable.icon_state_phone_w);
                        // setCompoundDrawables draws nothing for a drawable without bounds, so the
                        // icon is sized to its minimum dimensions first.
                        stateIcon.setBounds(0,0,stateIcon.getMinimumWidth(),stateIcon.getMinimumHeight());
                        nameView.setCompoundDrawables(stateIcon,null,null,null);
                    }

                    Drawable defaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(itemView.getContext());
                    GzbAvatarUtils.setConfAvatar(itemView.getContext(),avatarView,defaultAvatar,info.getAvatar());
                }
            }
        }

        /**
         * Maps the state and error code to a string resource and puts it in the avatar title; any
         * other state leaves the title as it is. For STATE_IDLE, codes 0, 3 and 4 share
         * member_error_hanpup, codes 1 and 2 have their own text, and any other code gets
         * member_error_other. For STATE_FAIL, codes 0 to 3 and 5 to 10 each pick their own text,
         * while 4, 11 and unlisted codes give member_error_other; for example, STATE_FAIL with
         * code 2 shows member_error_busy.
         */
        private void setErrorTitle(Context context, MemberState memberState, int errorCode){

            Resources resources = context.getResources();

            int resId;
            if(memberState == MemberState.STATE_IDLE){
                switch (errorCode){
                    case 0:
                        resId = R.string.member_error_hanpup;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 1:
                        resId = R.string.member_error_novoice;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 2:
                        resId = R.string.member_error_audio;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 3:
                        resId = R.string.member_error_hanpup;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 4:
                        resId = R.string.member_error_hanpup;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    default:
                        resId = R.string.member_error_other;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                }
            }else if(memberState == MemberState.STATE_FAIL){
                switch (errorCode){
                    case 0:
                        resId = R.string.member_error_timeout;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 1:
                        resId = R.string.member_error_offline;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 2:
                        resId = R.string.member_error_busy;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 3:
                        resId = R.string.member_error_notexist;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 4:
                        resId = R.string.member_error_other;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 5:
                        resId = R.string.member_error_linebusty;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 6:
                        resId = R.string.member_error_lackoftime;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 7:
                        resId = R.string.member_error_lackofcitytime;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 8:
                        resId = R.string.member_error_lackofinlandtime;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 9:
                        resId = R.string.member_error_lackofinternationaltime;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 10:
                        resId = R.string.cancelled;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    case 11:
                        resId = R.string.member_error_other;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                    default:
                        resId = R.string.member_error_other;
                        avatarView.setTitleText(resources.getString(resId));
                        break;
                }
            }

        }

    }

    /**
     * Hides the speak icon and wave so a recycled holder starts without them; bind turns them back
     * on only where the role and status allow.
     */
    public void resetHolder(ControlMemberHolder holder){
        super.onViewRecycled(holder);
        holder.speakIcon.setVisibility(View.GONE);
        holder.volumeWave.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A list that CollectionUtils reports as empty gives zero items instead of reaching
        // size().
        return CollectionUtils.isEmpty(members)?0 : members.size();
    }

    /**
     * Pushes one member's volume entry into its cell's wave without a rebind. The view has to be a
     * bound child, whose tag bind set to its holder. Data is queued only when the wave is enabled,
     * the role is ROLE_NORMAL or ROLE_CHAIRMAN and the map is non-empty; a null view is logged and
     * skipped.
     */
    public void updateVolumeView(final int position, View convertView){

        if(convertView == null){
            Logger.e("GzbConfControlGridAdapter", "updateVolumeView, convertView is NULL, so return !!!");
        }else {

            final ConfMemberInfo member = members.get(position);
            ControlMemberHolder holder = (ControlMemberHolder) convertView.getTag();

            if(volumeWaveEnabled && (member.getRole() == MemberRole.ROLE_NORMAL ||
                    member.getRole() == MemberRole.ROLE_CHAIRMAN) && !CollectionUtils.isEmpty(volumeMap)){
                holder.volumeWave.enqueueVolumeCtrls(volumeMap.get(member.getMemberId()));
            }

        }

    }

    /**
     * onItemClick receives taps on a member's avatar, and onAddMemberClick receives taps on the
     * add_btn placeholder's avatar.
     */
    public interface OnItemClickListener {
        void onItemClick(ConfMemberInfo member);
        void onAddMemberClick();
    }

}
