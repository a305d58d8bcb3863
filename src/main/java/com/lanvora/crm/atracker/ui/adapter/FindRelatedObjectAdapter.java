/*
 * Feeds an ExpandableListView from two parallel lists. groups holds one map per group, whose
 * "groupName" entry is the header text. childs holds, at the same index, the list of attribute
 * maps for that group's records. Child rows show a full name, falling back to the name attribute,
 * plus up to two extra lines taken from company, job title and phone attributes. Both lists are
 * stored by reference, so they must stay the same length and index-aligned.
 */
package com.lanvora.crm.atracker.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanvora.crm.atracker.R;
import com.lanvora.crm.atracker.connection.CrmSearchData;

import java.util.List;
import java.util.Map;

public class FindRelatedObjectAdapter extends BaseExpandableListAdapter {

    private List<Map<String, String>> groups;
    private List<List<Map<String, String>>> childs;
    private LayoutInflater inflater;


    public FindRelatedObjectAdapter(Context context,
            List<Map<String, String>> groupData,
            List<List<Map<String, String>>> childData) {

        this.groups = groupData;
        this.childs = childData;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childs.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId( int groupPosition, int childPosition ) {
        // Ids are unique only while every group has fewer than 10000 children. For example, group
        // 2 child 5 gives 20005, but group 0 child 10000 and group 1 child 0 would both give
        // 10000.
        return groupPosition * 10000 + childPosition; // some unique Id in your structure
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A convertView without a tag is inflated again rather than reused, so only rows carrying
        // this ViewHolder are recycled.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.fragment_find_related_object_row, parent, false);
            holder = new ViewHolder();

            holder.fullName = convertView.findViewById(R.id.name);
            holder.additionalInfo1 = convertView.findViewById(R.id.additional_info1);
            holder.additionalInfo2 = convertView.findViewById(R.id.additional_info2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> itemAttr = childs.get(groupPosition).get(childPosition);

        String fullname = itemAttr.get(CrmSearchData.ATTRIBUTE_NAME_FULLNAME);
        // Falls back to the plain name attribute when the record has no full-name attribute.
        if(fullname == null){
            fullname = itemAttr.get(CrmSearchData.ATTRIBUTE_NAME_NAME);
        }

        holder.fullName.setText(fullname);

        String[] keys = {"companyname", "jobtitle",
                "telephone1", "address1_telephone1"};
        String[] titles = {"Company Name: ", "Job title: ", "Phone: ", "Phone: "};

        boolean isInfo1Set = false;
        boolean isInfo2Set = false;
        // A recycled row may still show an earlier record's lines, so both start hidden.
        holder.additionalInfo1.setVisibility(View.GONE);
        holder.additionalInfo2.setVisibility(View.GONE);
        // The bound 4 is the length of keys and titles and must change with them.
        for(int i = 0; i < 4; i++){
            //first fill additional info 1
            if(itemAttr.containsKey(keys[i])){
                String value = itemAttr.get(keys[i]);
                if(value != null && value.length() > 0){
                    if(!isInfo1Set){
                        holder.additionalInfo1.setText(titles[i] +value);
                        holder.additionalInfo1.setVisibility(View.VISIBLE);
                        isInfo1Set = true;
                    }
                    else {
                        if(!isInfo2Set) {
                            holder.additionalInfo2.setText(titles[i] + value);
                            holder.additionalInfo2.setVisibility(View.VISIBLE);
                            isInfo2Set = true;
                        }
                    }
                }
            }
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childs.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        // Any convertView is reused and cast to TextView. This relies on the platform single-text
        // item layout having a TextView as its root.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView textGroup = (TextView) convertView;
        // A group map without a "groupName" entry gives null header text.
        String name = groups.get(groupPosition).get("groupName");
        textGroup.setText(name);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class ViewHolder {

        TextView fullName;
        TextView additionalInfo1;
        TextView additionalInfo2;
    }
}
