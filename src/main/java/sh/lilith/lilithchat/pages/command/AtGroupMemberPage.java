/*
 * Shows the group's members, except the current user, sorted by first letter, so that one member
 * or everyone can be picked. It adds an alphabet side bar, a floating section title and, for some
 * users, an "at all" header row. onShow picks one of two loaders. Message type 5 loads members
 * through GroupApi and names them from the local user database. Any other type loads them from a
 * direct request and also requests the at-all config. Each loader refills the shared members list,
 * rebuilds the side bar letters, sorts the list and refreshes MemberAdapter. A tapped row or the
 * header is handed to the ItemSelectListener and the page closes.
 */
package sh.lilith.lilithchat.pages.command;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.api.ApiCallback;
import sh.lilith.lilithchat.common.api.ApiClient;
import sh.lilith.lilithchat.common.api.GroupApi;
import sh.lilith.lilithchat.common.db.UserDatabase;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.common.page.ContentContainerPage;
import sh.lilith.lilithchat.lib.http.callback.JsonCallback;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.lib.util.PinyinHelper;
import sh.lilith.lilithchat.pojo.GroupMember;
import sh.lilith.lilithchat.pojo.UserBasicInfo;
import sh.lilith.lilithchat.session.SessionManager;

@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_at_group_member_list")
public class AtGroupMemberPage extends ContentContainerPage {
    /**
     * The keys are prefixed with the class name so they cannot clash with other entries in the
     * page's bundle.
     */
    private static final String KEY_GROUP_ID = AtGroupMemberPage.class.getName() + "_group_id";
    private static final String KEY_MSG_TYPE = AtGroupMemberPage.class.getName() + "_msg_type";

    @InjectViewByName("lilithchat_sdk_lv_group_member_list")
    private OverScrollListView memberList;
    @InjectViewByName("lilithchat_sdk_alphabetical_index_bar")
    private SideBar indexBar;
    @InjectViewByName("lilithchat_sdk_tv_zoomed_in_letter_float_layer")
    private TextView floatLetterView;
    @InjectViewByName("lilithchat_sdk_title_layout")
    private LinearLayout titleLayout;
    @InjectViewByName("lilithchat_sdk_tv_title")
    private TextView titleView;

    private int atAllTimesPerDay;
    private int atAllUsed;
    /**
     * Set when the at-all header is added. loadGroupMembersWithDb checks it so its loop adds the
     * header at most once.
     */
    private boolean atAllAdded;

    private MemberAdapter adapter;
    /**
     * Filled by both loaders and read by MemberAdapter. After each load it is ordered by letter,
     * with '#' last, so each section's rows are contiguous.
     */
    private List<GroupMember> members = new ArrayList<GroupMember>();
    private ItemSelectListener selectListener;

    /**
     * Private, so pages are made through newInstance, which stores the group id and message type
     * that onShow reads.
     */
    private AtGroupMemberPage(PageActivity activity) {
        super(activity);
        initAdapter();
        initItemClick();
        initLetterIndex();
        initScrollListener();
    }

    public static AtGroupMemberPage newInstance(PageActivity activity, long groupId, int msgType) {
        AtGroupMemberPage page = new AtGroupMemberPage(activity);
        Bundle bundle = page.getBundle();
        bundle.putLong(KEY_GROUP_ID, groupId);
        bundle.putInt(KEY_MSG_TYPE, msgType);
        return page;
    }

    @Override
    public void onShow() {
        super.onShow();

        // The loading state stays until a callback calls showContent or showLoadFailed.
        showLoading();
        int msgType = getBundle().getInt(KEY_MSG_TYPE);
        // On the type-5 path the at-all header depends on the current user's role in the member
        // list, not on the config request.
        if (msgType == 5) {
            loadGroupMembersWithDb();
        } else {
            loadGroupMembers();
            loadAtAllConfig();
        }
    }

    public void setSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private void initAdapter() {
        adapter = new MemberAdapter();
        memberList.setAdapter(adapter);
    }

    private void initItemClick() {
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectListener != null) {
                    // The adapter is reached through parent because, once a header view is added,
                    // ListView wraps the adapter and position counts the header rows.
                    GroupMember member = (GroupMember) parent.getAdapter().getItem(position);
                    selectListener.onSelectGroupMember(member, 0);
                }

                closePage();
            }
        });
    }

    private void initLetterIndex() {
        indexBar.setTextView(floatLetterView);
        indexBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Side bar letters reach the adapter as character codes. The result is the index
                // of the first member with that letter, or one of the negative markers.
                int position = adapter.getPositionForSection(s.charAt(0));

                if (position != -1) {
                    // -2 scrolls to the very top, headers included, and hides the floating title.
                    // -3 leaves the list where it is.
                    if (position == -2) {
                        memberList.setSelection(0);
                        titleLayout.setVisibility(View.GONE);
                    } else if (position != -3) {
                        // Adapter positions do not count the list's header rows, so they are added.
                        memberList.setSelection(position + memberList.getHeaderViewsCount());
                    }
                }
            }
        });
    }

    private void initScrollListener() {
        memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 开始拖动列表时清除当前焦点
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getContext().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the floating title in line with the first visible row, so the next
                // section's row appears to push it out.
                View firstChildView = view.getChildAt(0);
                if (firstChildView != null) {
                    int titleHeight = titleLayout.getHeight();
                    int bottom = firstChildView.getBottom();
                    int top = firstChildView.getTop();

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                    // When the first row's bottom is above the title's height, the title is
                    // shifted up by a negative top margin. For example, a 40 px title and a bottom
                    // of 25 give a margin of -15.
                    if (bottom < titleHeight) {
                        LinearLayout nextChild = (LinearLayout) view.getChildAt(1);
                        // The push is skipped when the next visible row's first child is hidden,
                        // which leaves margin and visibility as they were.
                        if(nextChild!=null && nextChild.getChildCount()>0 && nextChild.getChildAt(0).getVisibility()!=View.VISIBLE) {
                                return;
                        }
                        params.topMargin = bottom - titleHeight;
                        titleLayout.setLayoutParams(params);
                        titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The margin is reset only when it changed, since each setLayoutParams
                        // requests a new layout on every scroll frame.
                        if (params.topMargin != 0) {
                            params.topMargin = 0;
                            titleLayout.setLayoutParams(params);
                        }
                        if (firstVisibleItem == 0) {
                            // At the very top of the list, with the first row fully shown, the
                            // floating title is hidden.
                            if (top >= 0) {
                                titleLayout.setVisibility(View.GONE);
                                return;
                            } else {
                                titleLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // getItemAtPosition counts header rows. The at-all header was added without a
                    // data object, so it yields null and hides the title.
                    if (view.getItemAtPosition(firstVisibleItem) != null) {
                        titleLayout.setVisibility(View.VISIBLE);
                        char letter = ((GroupMember) view.getItemAtPosition(firstVisibleItem)).letter;
                        titleView.setText(String.valueOf(letter));
                    } else {
                        titleLayout.setVisibility(View.GONE);
                    }
                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadGroupMembers() {
        Bundle bundle = getBundle();
        long groupId = bundle.getLong(KEY_GROUP_ID);

        // The group id is a long, so concatenating it into the text keeps the body valid JSON.
        String data =
                "{" +
                        "\"group_id\": " + groupId +
                        "}";

        ApiClient.request("/whmp/group.members", data, new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                // On failure the previously loaded members remain in the list.
                if (result != 0) {
                    showLoadFailed();
                } else {
                    showContent();
                    JSONArray listObj = json.optJSONArray("list");

                    JSONObject memberObj;
                    if (listObj != null) {
                        // Cleared before refilling so that a repeated onShow does not duplicate
                        // rows.
                        members.clear();

                        for (int i = 0; i < listObj.length(); i++) {
                            // getLong and getString throw when uid, nickname or avatar_url is
                            // missing, so such an entry is skipped and the loop goes on.
                            try {
                                memberObj = listObj.getJSONObject(i);

                                long userId = memberObj.getLong("uid");

                                if (SessionManager.getInstance().getCurrentUser().uid != userId) { //exclude self
                                    GroupMember groupMember = new GroupMember();
                                    groupMember.nickname = memberObj.getString("nickname");
                                    groupMember.avatarUrl = memberObj.getString("avatar_url");
                                    groupMember.uid = memberObj.getLong("uid");

                                    // The section letter is the first character's letter from
                                    // PinyinHelper. Anything outside 'A' to 'Z' becomes '#'.
                                    char letter = PinyinHelper.getFirstLetter(groupMember.nickname.charAt(0));
                                    if (isAlphabetLetter(letter)) {
                                        groupMember.letter = letter;
                                    } else {
                                        groupMember.letter = '#';
                                    }
                                    members.add(groupMember);
                                }
                            } catch (JSONException e) {//do nothing
                            }
                        }

                        // The side bar letters are built before sorting because
                        // buildSectionLetters sorts its own distinct set, so the order of members
                        // does not matter there.
                        indexBar.setAlphaArray(buildSectionLetters());
                        // Collections.sort is stable, so members sharing a letter keep their
                        // response order.
                        Collections.sort(members, new LetterComparator());
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    /**
     * Reads uid and role with opt getters, so missing fields become 0 instead of skipping the
     * entry. Nicknames and avatars come from UserDatabase, not from the response.
     */
    private void loadGroupMembersWithDb() {
        Bundle bundle = getBundle();
        final long groupId = bundle.getLong(KEY_GROUP_ID);
        GroupApi.getGroupMembers(groupId,false,new JsonCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data, boolean localCache,
                          int statusCode, int code, String message) {
                if (code != 0) {
                    showLoadFailed();
                } else {
                    showContent();
                    JSONArray listObj = data.optJSONArray("members");
                    JSONObject memberObj;
                    if (listObj != null) {
                        members.clear();

                        for (int i = 0; i < listObj.length(); i++) {
                            try {
                                memberObj = listObj.getJSONObject(i);

                                long userId = memberObj.optLong("uid");
                                // The role is read for every entry but is only checked for the
                                // current user's own entry below.
                                int  role = memberObj.optInt("role");

                                if (SessionManager.getInstance().getCurrentUser().uid != userId) { //exclude self
                                    UserBasicInfo userInfo = UserDatabase.getInstance().getUserBasicInfo(userId);
                                    // Members missing from the local user database are not listed.
                                    if(userInfo!=null) {
                                        GroupMember groupMember = new GroupMember();
                                        groupMember.nickname = userInfo.nickname;
                                        groupMember.avatarUrl = userInfo.avatarUrl;
                                        groupMember.uid = userId;

                                        char letter = PinyinHelper.getFirstLetter(groupMember.nickname.charAt(0));
                                        if (isAlphabetLetter(letter)) {
                                            groupMember.letter = letter;
                                        } else {
                                            groupMember.letter = '#';
                                        }
                                        members.add(groupMember);
                                    }

                                }
                                // Only the current user's role 1 offers "at all"; atAllAdded keeps
                                // the header to one.
                                if(role==1 && !atAllAdded && SessionManager.getInstance().getCurrentUser().uid == userId) {
                                    atAllAdded = true;
                                    View atallView = lazyInitializeLayout(R.layout.lilithchat_sdk_page_at_group_member_list_header);
                                    atallView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(selectListener != null) {
                                                selectListener.onSelectAtAll();
                                                closePage();
                                            }
                                        }
                                    });
                                    // Once the header is added, list positions shift by one, which
                                    // the side bar handler covers with getHeaderViewsCount().
                                    memberList.addHeaderView(atallView);
                                }
                            } catch (JSONException e) {//do nothing
                            }
                        }

                        indexBar.setAlphaArray(buildSectionLetters());
                        Collections.sort(members, new LetterComparator());
                        adapter.notifyDataSetChanged();
                    }
                }

            }

        });

    }

    /**
     * The first config row whose uid matches the current user adds the at-all header and stops the
     * loop. A failed request or no matching row adds nothing.
     */
    private void loadAtAllConfig() {
        Bundle bundle = getBundle();
        long groupId = bundle.getLong(KEY_GROUP_ID);

        String data =
                "{" +
                        "\"groupId\": " + groupId +
                        "}";

        ApiClient.request("/whmp/atall.config", data, new ApiCallback() {
            @Override
            public void onResponse(JSONObject json, int result, String info) {
                if (result == 0) {
                    JSONArray list = json.optJSONArray("configs");

                    if (list != null) {
                        JSONObject row;
                        long uid;
                        for (int i = 0; i < list.length(); i++) {
                            row = list.optJSONObject(i);
                            // A row without a uid defaults to 0.
                            uid = row.optLong("uid", 0);

                            if (uid == SessionManager.getInstance().getCurrentUser().uid) {
                                atAllAdded = true;
                                atAllTimesPerDay = row.optInt("timesPerDay");
                                atAllUsed = row.optInt("used");

                                View atallView = lazyInitializeLayout(R.layout.lilithchat_sdk_page_at_group_member_list_header);
                                atallView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (selectListener != null) {
                                            selectListener.onSelectAtAll();
                                            closePage();
                                        }
                                    }
                                });
                                memberList.addHeaderView(atallView);
                                // Scrolls back so the header just added is in view.
                                memberList.setSelection(0);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    private class MemberViewHolder {
        private TextView headerView;
        private ImageView avatarView;
        private TextView nameView;
        private Button actionButton;
    }

    /**
     * Orders members by the char code of their letter, with '#' after every other letter. For
     * example, 'C' against 'A' gives 1, and 'B' against '#' gives -1.
     */
    private class LetterComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            GroupMember member1 = (GroupMember) o1;
            GroupMember member2 = (GroupMember) o2;

            return compareByLetter(member1, member2);
        }

        /**
         * 按首字母升序比较, '#' 总排在最后
         *
         * @return 1: aMember > bMember; 0: aMember == bMember; -1: aMember < bMember
         */
        public int compareByLetter(GroupMember aMember, GroupMember bMember) {
            char a = aMember.letter;
            char b = bMember.letter;

            if (a == b) {
                return 0;
            } else if (b == '#') {
                return -1;
            } else if (a == '#') {
                return 1;
            } else {
                // Equal letters returned 0 above, so this yields only 1 or -1.
                return a >= b ? (a == b ? 0 : 1) : -1;
            }
        }
    }

    /**
     * Sections are the letter characters themselves rather than indexes. getSectionForPosition
     * returns 66 for a 'B' member, and getPositionForSection(66) finds the first 'B'.
     */
    private class MemberAdapter extends BaseAdapter implements SectionIndexer {

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by the member's uid.
            return members.get(position).uid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new MemberViewHolder();
                // Inflated against the list with attachToRoot false, so the list supplies layout
                // params and adds the row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);

                viewHolder.headerView = convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
                viewHolder.avatarView = convertView.findViewById(R.id.lilithchat_sdk_iv_contact_avatar);
                viewHolder.nameView = convertView.findViewById(R.id.lilithchat_sdk_tv_contact_name);
                viewHolder.actionButton = convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact);

                //隐藏选择框
                viewHolder.actionButton.setVisibility(View.GONE);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MemberViewHolder) convertView.getTag();
            }

            GroupMember member = (GroupMember) getItem(position);
            if (member != null) {
                // The default avatar shows first, so a member without one shows none of the
                // recycled row's.
                ImageLoader.loadImage(viewHolder.avatarView, member.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                if (member.nickname != null) {
                    viewHolder.nameView.setText(member.nickname);
                }

                int section = getSectionForPosition(position);
                // The header shows only on the first row of its section. With letters A, A, B,
                // position 1 maps to the first 'A' at 0, so its header is hidden.
                if (position == getPositionForSection(section)) {
                    viewHolder.headerView.setVisibility(View.VISIBLE);
                    viewHolder.headerView.setText(String.valueOf(member.letter));
                } else {
                    viewHolder.headerView.setVisibility(View.GONE);
                }
                viewHolder.headerView.setTag(member.letter);
            }

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            // Linear scan from the top, so the first match is the section start only because
            // members is sorted by letter.
            for (int i = 0; i < getCount(); i++) {
                GroupMember member = members.get(i);
                if (member.letter == section) {
                    return i;
                }
            }
            // 索引栏的特殊项: '↑' (8593) 与 '☆' (9734)
            if (8593 == section) {
               return -2;
            } else if(9734 == section) {
               return -3;
            }
            // -1 means no member has this letter and it is neither side bar marker.
            return -1;
        }

        // 不提供分区数组
        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getSectionForPosition(int position) {
            return members.get(position).letter;
        }

    }

    /**
     * Returns the distinct letters in upper case, sorted with '#' last. Members lettered C, A, #,
     * A give [A, C, #].
     */
    private List<String> buildSectionLetters() {
        if (members == null) return null;

        Set<String> letterSet = new HashSet<String>();
        for (GroupMember member : members) {
            if (member != null) {
                letterSet.add(String.valueOf(member.letter).toUpperCase());
            }
        }

        List<String> letters = new ArrayList<String>(letterSet);

        Collections.sort(letters, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareLetters((String) o1, (String) o2);
            }

            public int compareLetters(String a, String b) {
                if (a == null || a.length() == 0) {
                    return -1;
                }
                if (b == null || b.length() == 0) {
                    return 1;
                }

                char charA = a.charAt(0);
                char charB = b.charAt(0);

                if (charB == '#') {
                    return -1;
                }
                if (charA == '#') {
                    return 1;
                }

                return charA >= charB ? (charA == charB ? 0 : 1) : -1;
            }
        });

        return letters;
    }

    private boolean isAlphabetLetter(char letter) {
        // Only upper-case ASCII counts, so any other first letter is filed under '#'.
        return letter >= 'A' && letter <= 'Z';
    }

    /**
     * Receives the picked member, or the at-all choice, before the page closes itself.
     */
    public interface ItemSelectListener {
        void onSelectGroupMember(GroupMember member, int confirmAction);

        void onSelectAtAll();
    }

}
