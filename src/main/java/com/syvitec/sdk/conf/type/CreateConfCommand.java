/*
 * A Conference subtype used as a command object. Each override here forwards straight to the
 * superclass implementation of the same accessor, so title, conference type, chairman id, member
 * list and start time behave exactly as Conference defines them.
 */
package com.syvitec.sdk.conf.type;

import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.gzbId.GzbId;

import java.util.List;

/**
 * Since every override only calls super, changing one of them alters behaviour for instances of
 * this class alone, not for other Conference objects.
 */
public class CreateConfCommand extends Conference
{
    @Override
    public String getConfTitle()
    {
        return super.getConfTitle();
    }

    @Override
    public void setConfTitle(String title)
    {
        super.setConfTitle(title);
    }

    @Override
    public ConfType getConfType()
    {
        return super.getConfType();
    }

    @Override
    public void setConfType(ConfType type)
    {
        super.setConfType(type);
    }

    @Override
    public GzbId getChairManUserId()
    {
        return super.getChairManUserId();
    }

    @Override
    public void setChairManUserId(GzbId chairManUserId)
    {
        super.setChairManUserId(chairManUserId);
    }

    @Override
    public List<ConfMemberInfo> getConfMemberList()
    {
        return super.getConfMemberList();
    }

    @Override
    public void setMemberList(List<ConfMemberInfo> memberList)
    {
        super.setMemberList(memberList);
    }

    /**
     * Both addConfMember and setMemberList delegate, so how an added member relates to a list set
     * earlier is decided by Conference.
     */
    @Override
    public void addConfMember(ConfMemberInfo member)
    {
        super.addConfMember(member);
    }

    @Override
    public String getStartTime()
    {
        return super.getStartTime();
    }

    @Override
    public void setStartTime(String startTime)
    {
        super.setStartTime(startTime);
    }
}
