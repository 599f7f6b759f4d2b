/*
 * Backs an ExpandableListView with string group headers and, for each header, a list of string
 * children looked up in a map keyed by the header text. The list asks getGroupCount and
 * getChildrenCount for sizes, then calls getGroupView and getChildView for rows. Those two methods
 * inflate the list_group and list_item layouts only when no recycled view is passed in, then set
 * the text of that layout's one TextView. Positions serve as ids.
 */
package raj.teledir;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableResultAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    private HashMap<String, List<String>> children;

    public ExpandableResultAdapter(Context context,List<String> group, HashMap<String, List<String>> child) {
        this.context = context;
        this.groups = group;
        this.children = child;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child list is found by the group's text, so two groups with equal text share one
        // child list. A group whose key is missing from the map would throw here, but
        // getChildrenCount reports 0 for it, so the list never asks for its children.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String childItem = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item,null);
        }

        TextView listChild = (TextView)convertView.findViewById(R.id.lblListItem);
        listChild.setText(childItem);

        return  convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group absent from the map counts as having no children rather than failing.
        return this.children.get(this.groups.get(groupPosition)) != null
                ? this.children.get(this.groups.get(groupPosition)).size()
                : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupItem = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group,null);
        }

        TextView listGroup = (TextView)convertView.findViewById(R.id.lblListHeader);
        // Set on every call because a recycled row may come from any earlier group; the bold style
        // keeps header rows apart from child rows.
        listGroup.setTypeface(null, Typeface.BOLD);
        listGroup.setText(groupItem);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they shift whenever the lists change; returning false tells
        // the list not to rely on them across updates.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
