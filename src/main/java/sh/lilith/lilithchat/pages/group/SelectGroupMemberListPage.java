/*
 * Lists a group's members, minus those whose role is 1, and lets the user tick any number of them,
 * reporting their uids to a listener when confirm is pressed. Selection is kept as a list of uids,
 * separate from the JSON member list. Row clicks and check box clicks both go through
 * toggleMember, which flips a uid in that list, enables confirm while the list isn't empty and
 * redraws the rows. Names and avatars are looked up per row in the local user database.
 */
package sh.lilith.lilithchat.pages.group;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.UserDatabase;
import sh.lilith.lilithchat.common.page.BasePage2;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.pojo.UserBasicInfo;

@InsertPageLayoutByName(value="lilithchat_sdk_page_select_group_member_list", parent="lilithchat_sdk_layout_content_container")
public class SelectGroupMemberListPage extends BasePage2 {
    /**
     * Receives the uids in the order they were ticked; the list passed is the page's own
     * selectedUids.
     */
    public static interface OnSelectGroupMemberConfirmClickedListener {
        void onSelectGroupMembers(List<Long> selectedUids);
    }

    @InjectViewByName("lilithchat_sdk_lv_group_list")
    private OverScrollListView listView;

    private MemberAdapter adapter;
    /**
     * Filtered copy of the members given to the constructor; row positions index into it.
     */
    private JSONArray members;
    /**
     * Ticked uids in the order they were added; each uid appears at most once, because
     * toggleMember removes a uid that is already there.
     */
    private List<Long> selectedUids = new ArrayList<Long>();
    private OnSelectGroupMemberConfirmClickedListener confirmListener;

    private static final String listViewStateKey = SelectGroupMemberListPage.class.getName() + "_listview_state";

    /**
     * Members whose role is 1 are left out, and so are entries whose object or role can't be read,
     * since the exception skips the put. Confirm starts disabled because nothing is ticked.
     */
    public SelectGroupMemberListPage(PageActivity activity, JSONArray members) {
        super(activity);

        this.members = new JSONArray();
        for (int i = 0; i < members.length(); ++i) {
            try {
                JSONObject member = members.getJSONObject(i);
                if (member.getInt("role") == 1) {
                    continue;
                }
                this.members.put(member);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setMenuResource(R.menu.lilithchat_sdk_menu_confirm);
        initItemClick();
        initAdapter();

        getToolbar().getMenu().getItem(0).setEnabled(false);
    }

    public void setConfirmListener(OnSelectGroupMemberConfirmClickedListener listener) {
        confirmListener = listener;
    }

    private void initItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                toggleMember(position);
            }
        });
    }

    private void initAdapter() {
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onUncover(Object from) {
        adapter.notifyDataSetChanged();
        super.onUncover(from);
    }

    /**
     * Hides the page, then passes selectedUids itself rather than a copy.
     */
    @Override
    protected boolean onConfirmMenuItemClicked(MenuItem item) {
        hide(true);

        if (confirmListener != null) {
            confirmListener.onSelectGroupMembers(selectedUids);
        }

        return true;
    }

    /**
     * uid is boxed as Long, so remove takes the object overload and drops that value rather than
     * the element at an index; for example, with [42, 7] a second tap on uid 7 leaves [42]. If the
     * member can't be read, the selection stays the same, but confirm and the rows are still
     * refreshed.
     */
    private void toggleMember(int position) {
        try {
            JSONObject member = members.getJSONObject(position);
            Long uid = member.getLong("uid");
            if (!selectedUids.contains(uid)) {
                selectedUids.add(uid);
            } else {
                selectedUids.remove(uid);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToolbar().getMenu().getItem(0).setEnabled(selectedUids.size() > 0);

        adapter.notifyDataSetChanged();
    }

    private class MemberAdapter extends BaseAdapter {
        public class MemberViewHolder {
            private TextView headerView;
            private TextView nameView;
            private ImageView avatarView;
            private CheckBox checkBox;
        }

        @Override
        public int getCount() {
            return members.length();
        }

        /**
         * Returns the raw member object, or null when that position can't be read.
         */
        @Override
        public Object getItem(int position) {
            Object member = null;
            try {
                member = members.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return member;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new MemberViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(
                        R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
                viewHolder.headerView = convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
                viewHolder.nameView = convertView
                        .findViewById(R.id.lilithchat_sdk_tv_contact_name);
                viewHolder.avatarView = convertView
                        .findViewById(R.id.lilithchat_sdk_iv_contact_avatar);
                viewHolder.checkBox = convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact);
                // Reads the row position from the check box tag, which is reset on every bind
                // because rows are recycled.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int position = (int)v.getTag();
                        toggleMember(position);
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) convertView.getTag();
            }

            JSONObject member = members.optJSONObject(position);
            if (member != null) {
                Long uid = member.optLong("uid");
                // The name and avatar come from the local user database. When it has no entry, the
                // row shows no name and the default avatar.
                UserBasicInfo userBasicInfo = UserDatabase.getInstance().getUserBasicInfo(uid);

                viewHolder.checkBox.setTag(position);

                // Member rows reuse the contact item layout but never show its letter header.
                viewHolder.headerView.setVisibility(View.GONE);

                if (userBasicInfo != null) {
                    viewHolder.nameView.setText(userBasicInfo.nickname);
                    ImageLoader.loadImage(viewHolder.avatarView, userBasicInfo.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                } else {
                    viewHolder.nameView.setText(null);
                    ImageLoader.loadImage(viewHolder.avatarView, null, R.drawable.lilithchat_sdk_user_default_avatar);
                }

                // Rows are checked exactly when their uid is in selectedUids, unless their role is
                // 1, which locks the check box.
                if (member.optInt("role") == 1) {
                    viewHolder.checkBox.setEnabled(false);
                } else {
                    viewHolder.checkBox.setEnabled(true);
                    if (selectedUids.contains(uid)) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                }
            }

            return convertView;
        }
    }    
}
