/*
 * Holds a three-level pick tree (GroupTree, then Group, then Children) together with a cache of
 * Vcard entries keyed by user id. Each level sorts its own list by its order string, parsed as a
 * long, so a full ordering means sorting children, then groups, then trees. testInitData shows
 * that bottom-up sequence. All three node types are Parcelable and nest their child lists, so a
 * whole GroupTree can travel in one parcel.
 */
package com.syvitec.sdk.contact.pick;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 选人数据源
 */
public class PickGroupTreeDataSource {

    /**
     * The top-level list. setGroupTrees replaces it with the caller's list object, and
     * addGroupTree recreates it if it has been set to null.
     */
    private ArrayList<GroupTree> mGroupTrees = new ArrayList<>();
    /**
     * Keyed by Vcard.getUserId. Adding a second Vcard with the same user id replaces the first
     * one.
     */
    private HashMap<String, Vcard> mVcardCache = new HashMap<>();

    public ArrayList<GroupTree> getGroupTrees() {
        return mGroupTrees;
    }

    public void setGroupTrees(ArrayList<GroupTree> groupTrees) {
        this.mGroupTrees = groupTrees;
    }

    public void addGroupTree(GroupTree groupTree) {
        if (mGroupTrees == null) {
            mGroupTrees = new ArrayList<>();
        }
        mGroupTrees.add(groupTree);
    }

    public void addVcard(Vcard vcard) {
        mVcardCache.put(vcard.getUserId(), vcard);
    }

    /**
     * Returns null for a user id that has never been added.
     */
    public Vcard getVcard(String userId) {
        return mVcardCache.get(userId);
    }

    public int getGroupTreeSize() {
        return mGroupTrees.size();
    }

    /**
     * Sorts only the top-level trees. Each tree's groups and each group's children keep their
     * order until their own sort is called.
     */
    public void sort() {
        if (!CollectionUtils.isEmpty(mGroupTrees)) {
            Collections.sort(mGroupTrees);
        }
    }

    /**
     * Empties the existing list in place, so a list already handed out by getGroupTrees is emptied
     * as well.
     */
    public void clear() {
        mGroupTrees.clear();
        mVcardCache.clear();
    }

    /**
     * Clears first, so repeated calls rebuild the sample instead of adding to it. It then builds
     * two trees of three groups, each group with three children, and sorts children, then groups,
     * then trees. Every item is added with ascending order values "1", "2", "3", so the sorts
     * leave the insertion order unchanged.
     */
    public void testInitData() {
        clear();
        GroupTree tree1 = new GroupTree("gt1", "值班组1", "1");
        addGroupTree(tree1);
        Group group11 = new Group("gp101", "天鸽号应急值班组", "1");
        tree1.addGroup(group11);
        group11.addChild(new Children("u1074484", "周六虎", "1"));
        group11.addChild(new Children("u1074490", "周大户", "2"));
        group11.addChild(new Children("u1072658", "小虎", "3"));
        group11.sort();

        Group group12 = new Group("gp102", "天梦号应急值班组", "2");
        tree1.addGroup(group12);
        group12.addChild(new Children("u1072660", "熊大", "1"));
        group12.addChild(new Children("u1028690", "猴子", "2"));
        group12.addChild(new Children("u1000212", "张无忌", "3"));
        group12.sort();

        Group group13 = new Group("gp103", "天远号应急值班组", "3");
        tree1.addGroup(group13);
        group13.addChild(new Children("u1074480", "张自成", "1"));
        group13.addChild(new Children("u1074481", "李宗仁", "2"));
        group13.addChild(new Children("u1074482", "多尔衮", "3"));
        group13.sort();
        tree1.sort();

        GroupTree tree2 = new GroupTree("gt2", "值班组2", "2");
        addGroupTree(tree2);
        Group group21 = new Group("gp201", "青龙号应急值班组", "1");
        tree2.addGroup(group21);
        group21.addChild(new Children("u1000239", "测试0239", "1"));
        group21.addChild(new Children("u1000240", "测试0240", "2"));
        group21.addChild(new Children("u1000241", "测试0241", "3"));
        group21.sort();

        Group group22 = new Group("gp202", "玄武号应急值班组", "2");
        tree2.addGroup(group22);
        group22.addChild(new Children("u1000242", "测试0242", "1"));
        group22.addChild(new Children("u1000243", "测试0243", "2"));
        group22.addChild(new Children("u1000244", "测试0244", "3"));
        group22.sort();

        Group group23 = new Group("gp203", "朱雀号应急值班组", "3");
        tree2.addGroup(group23);
        group23.addChild(new Children("u1000245", "测试0245", "1"));
        group23.addChild(new Children("u1000246", "测试0246", "2"));
        group23.addChild(new Children("u1000247", "测试0247", "3"));
        group23.sort();
        tree2.sort();
        sort();
    }

    /**
     * Top-level node owning a list of groups, ordered against other trees by its numeric order
     * string.
     */
    public static class GroupTree implements Parcelable, Comparable<GroupTree> {
        private String id;
        private String name;
        private String order;
        private ArrayList<Group> mGroupList;

        public GroupTree(String id, String name, String order) {
            this.id = id;
            this.name = name;
            this.order = order;
            // The list is created here, so addGroup and the parcel writer work right away.
            // setGroupList can still replace it with null.
            mGroupList = new ArrayList<>();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public ArrayList<Group> getGroupList() {
            return mGroupList;
        }

        public void setGroupList(ArrayList<Group> groupList) {
            this.mGroupList = groupList;
        }

        public void addGroup(Group group) {
            if (mGroupList == null) {
                mGroupList = new ArrayList<>();
            }
            mGroupList.add(group);
        }

        /**
         * Sorts only this tree's groups; each group's children need Group.sort.
         */
        public void sort() {
            if (!CollectionUtils.isEmpty(mGroupList)) {
                Collections.sort(mGroupList);
            }
        }

        @Override
        public int compareTo(@NonNull GroupTree o) {
            // Parses order as a number, so "2" sorts before "10", whereas plain string comparison
            // would put "10" first. A null or non-numeric order makes this throw
            // NumberFormatException, which aborts the surrounding Collections.sort.
            Long left = Long.parseLong(order);
            Long right = Long.parseLong(o.getOrder());
            return left.compareTo(right);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.order);
            // writeList writes each Group with its class name. The Parcel constructor reads it
            // back with Group's class loader in the same field order.
            dest.writeList(this.mGroupList);
        }

        protected GroupTree(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.order = in.readString();
            // readList adds into the list it is given, so an empty list has to exist before
            // reading.
            this.mGroupList = new ArrayList<>();
            in.readList(this.mGroupList, Group.class.getClassLoader());
        }

        public static final Creator<GroupTree> CREATOR = new Creator<GroupTree>() {
            @Override
            public GroupTree createFromParcel(Parcel source) {
                return new GroupTree(source);
            }

            @Override
            public GroupTree[] newArray(int size) {
                return new GroupTree[size];
            }
        };
    }

    /**
     * Middle node owning the children. It compares, sorts and parcels the same way GroupTree does,
     * one level down.
     */
    public static class Group implements Parcelable, Comparable<Group> {
        private String id;
        private String name;
        private String order;
        private ArrayList<Children> mChildrenList;

        public Group(String id, String name, String order) {
            this.id = id;
            this.name = name;
            this.order = order;
            mChildrenList = new ArrayList<>();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public ArrayList<Children> getChildrenList() {
            return mChildrenList;
        }

        public void setChildrenList(ArrayList<Children> childrenList) {
            this.mChildrenList = childrenList;
        }

        public void addChild(Children child) {
            if (mChildrenList == null) {
                mChildrenList = new ArrayList<>();
            }
            mChildrenList.add(child);
        }

        public void sort() {
            if (!CollectionUtils.isEmpty(mChildrenList)) {
                Collections.sort(mChildrenList);
            }
        }

        @Override
        public int compareTo(@NonNull Group o) {
            // Same numeric ordering as GroupTree: "3" comes after "1", and a non-numeric order
            // throws during sort.
            Long left = Long.parseLong(order);
            Long right = Long.parseLong(o.getOrder());
            return left.compareTo(right);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.order);
            dest.writeList(this.mChildrenList);
        }

        protected Group(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.order = in.readString();
            this.mChildrenList = new ArrayList<>();
            // The children are added into a fresh list using Children's class loader, matching how
            // writeList stored them.
            in.readList(this.mChildrenList, Children.class.getClassLoader());
        }

        public static final Creator<Group> CREATOR = new Creator<Group>() {
            @Override
            public Group createFromParcel(Parcel source) {
                return new Group(source);
            }

            @Override
            public Group[] newArray(int size) {
                return new Group[size];
            }
        };
    }

    /**
     * Leaf node with no list of its own. It parcels just its id, name and order.
     */
    public static class Children implements Parcelable, Comparable<Children> {
        private String id;
        private String name;
        private String order;

        public Children(String id, String name, String order) {
            this.id = id;
            this.name = name;
            this.order = order;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        @Override
        public int compareTo(@NonNull Children o) {
            // Numeric comparison of the order strings, as at the other two levels. Group.sort uses
            // it to order the children.
            Long left = Long.parseLong(order);
            Long right = Long.parseLong(o.getOrder());
            return left.compareTo(right);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.order);
        }

        /**
         * Reads id, name and order in exactly the order writeToParcel wrote them.
         */
        protected Children(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.order = in.readString();
        }

        public static final Creator<Children> CREATOR = new Creator<Children>() {
            @Override
            public Children createFromParcel(Parcel source) {
                return new Children(source);
            }

            @Override
            public Children[] newArray(int size) {
                return new Children[size];
            }
        };
    }
}
