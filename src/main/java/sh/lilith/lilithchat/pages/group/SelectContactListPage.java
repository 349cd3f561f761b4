/*
 * Shows the current session user's contacts as a list grouped by initial letter, lets the user
 * tick up to maxSelectCount of them, and hands them to a listener when the confirm menu item is
 * pressed. The list is fetched when the page is first shown or on reload. It is parsed into
 * ContactItem objects whose status is NORMAL, SELECTED or DISABLED, sorted, and fed to both the
 * side index bar and the inner adapter. Row clicks and check box clicks both go through
 * toggleSelection, which changes a contact's status, enables confirm and redraws the rows. The
 * scroll listener keeps a floating title showing the initial of the top row, and touching the side
 * bar jumps the list to that letter's first row.
 */
package sh.lilith.lilithchat.pages.group;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.api.GroupApi;
import sh.lilith.lilithchat.common.page.BasePage2;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.lib.network.callback.JsonCallback;
import sh.lilith.lilithchat.lib.log.AppLogger;
import sh.lilith.lilithchat.lib.ui.OverScrollListView;
import sh.lilith.lilithchat.lib.ui.SideBar;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.lib.util.PinyinHelper;
import sh.lilith.lilithchat.pojo.ContactComparator;
import sh.lilith.lilithchat.pojo.ContactItem;
import sh.lilith.lilithchat.pojo.UserInfo;

@InsertPageLayoutByName(value="lilithchat_sdk_page_select_contact_list", parent="lilithchat_sdk_layout_content_container")
public class SelectContactListPage extends BasePage2 {
    /**
     * Receives the chosen contacts on confirm: every SELECTED contact plus every contact whose uid
     * is in allowedUids, in display order.
     */
    public static interface OnSelectContactConfirmClickedListener {
        void onConfirmClicked(List<ContactItem> contacts);
    }

    @InjectViewByName("lilithchat_sdk_title_layout")
    private LinearLayout titleLayout;
    @InjectViewByName("lilithchat_sdk_tv_title")
    private TextView titleView;
    @InjectViewByName("lilithchat_sdk_alphabetical_index_bar")
    private SideBar sideBar;
    @InjectViewByName("lilithchat_sdk_lv_contact_list")
    private OverScrollListView listView;
    @InjectViewByName("lilithchat_sdk_tv_zoomed_in_letter_float_layer")
    private TextView floatLetterView;

    /**
     * Parsed contacts in display order; the adapter, the selection count and confirm all read this
     * one list, and each load clears and refills it in place.
     */
    private List<ContactItem> contacts = new ArrayList<ContactItem>();
    private ContactAdapter adapter;
    /**
     * True only while a request is in flight; loaded turns true after the first response of any
     * kind, so onShown starts at most one fetch.
     */
    private boolean loading;
    private boolean loaded;
    /**
     * Upper bound on SELECTED contacts; with 0, nothing can ever be selected.
     */
    private int maxSelectCount = 1;
    private UserInfo selfInfo;
    private OnSelectContactConfirmClickedListener confirmListener;
    /**
     * Contacts with these uids become DISABLED on load and can't be toggled.
     */
    private List<Long> disabledUids;
    /**
     * Contacts with these uids also become DISABLED on load, but they are drawn checked and are
     * always returned on confirm.
     */
    private List<Long> allowedUids;

    /**
     * Scroll state from a saved instance, held until the first successful load can apply it to
     * real rows.
     */
    private Parcelable listViewState;
    private static final String listViewStateKey = SelectContactListPage.class.getName() + "_listview_state";

    /**
     * The header is added before setAdapter, so it is in place when the adapter is attached. The
     * menu resource is set first so that item 0 exists, and confirm starts disabled because
     * nothing is selected yet.
     */
    public SelectContactListPage(PageActivity activity, boolean needGroupItem, int maxSelectCount, List<Long> disabledUids, List<Long> allowedUids) {
        super(activity);
        selfInfo = SessionManager.getInstance().getSelfInfo();
        this.maxSelectCount = maxSelectCount;
        this.disabledUids = disabledUids;
        this.allowedUids = allowedUids;

        setMenuResource(R.menu.lilithchat_sdk_menu_confirm);
        initSideBar();

        if (needGroupItem) {
            addHeaderView();
        }
        initItemClick();
        initScrollListener();
        initAdapter();

        getToolbar().getMenu().getItem(0).setEnabled(false);
    }

    public SelectContactListPage(PageActivity activity, boolean needGroupItem, int maxSelectCount) {
        this(activity, needGroupItem, maxSelectCount, null, null);
    }

    public SelectContactListPage(PageActivity activity, boolean needGroupItem, int maxSelectCount, List<Long> disabledUids) {
        this(activity, needGroupItem, maxSelectCount, disabledUids, null);
    }

    public void setConfirmListener(OnSelectContactConfirmClickedListener listener) {
        confirmListener = listener;
    }

    /**
     * Binds the side bar to the large floating letter view and moves the list when the touched
     * letter changes. A found index is shifted by the header count, because adapter positions
     * exclude headers. -2 goes to the very top and hides the floating title, while -3 and -1 leave
     * the list where it is.
     */
    private void initSideBar() {

        // 装载字母索引条
        sideBar.setTextView(floatLetterView);
        
        // 滚动到特定的分组
        // 设置touch监听

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {

                // The letter's char code is the section; for example, with one header and the
                // first 'B' at adapter index 4, the list selects position 5.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    if (position == -2) {
                        listView.setSelection(0);
                        titleLayout.setVisibility(View.GONE);
                    } else if (position == -3){
                    } else{

                        listView.setSelection(position + listView.getHeaderViewsCount());
                    }
                }

            } 
        });
    }

    /**
     * The header row is added as non-selectable, so item clicks never arrive for it; only its
     * group item reacts, by opening a GroupSelectDialog.
     */
    private void addHeaderView() {
        listView.setSelectionAfterHeaderView();
        View headerView = lazyInitializeLayout(R.layout.lilithchat_sdk_page_select_contact_list_header);
        ViewGroup groupItemLayout = headerView.findViewById(R.id.lilithchat_sdk_select_contact_select_group);
        groupItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new GroupSelectDialog(getContext()).show();
            }
        });

        listView.addHeaderView(headerView, null, false);
    }

    /**
     * The item is resolved through the list, which accounts for headers; a null item is logged and
     * ignored inside toggleSelection.
     */
    private void initItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                ContactItem item = (ContactItem) parent
                        .getItemAtPosition(position);

                toggleSelection(item);
            }
        });
    }

    private void initScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Clearing focus when a finger drag starts keeps a focused view from holding focus
                // while the list moves.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    View currentFocus = getContext().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Drives the floating section title from the first visible row. While that row's
                // bottom is above the title's height, the title is pushed up by a negative top
                // margin so the next section can push it away. Otherwise the margin is reset and
                // the title shows the top row's initial.
                View itemView = view.getChildAt(0);
                if (itemView != null) {

                    int titleHeight = titleLayout.getHeight();
                    int bottom = itemView.getBottom();
                    int top = itemView.getTop();

                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleLayout
                            .getLayoutParams();
                    if (bottom < titleHeight) {
                        // 2个头部都还没完全滚动上去
                        LinearLayout headerLayout = (LinearLayout) view.getChildAt(1);
                        // Stops here, without moving the title, when the second visible row's
                        // first child is not shown.
                        if (headerLayout != null && headerLayout.getChildCount() > 0 && headerLayout.getChildAt(0).getVisibility() != View.VISIBLE)
                            return;

                        // For example, a 40px title and a row bottom of 25 give topMargin -15, so
                        // 15px of the title slides off the top.
                        params.topMargin = bottom - titleHeight;
                        titleLayout.setLayoutParams(params);
                        titleLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (params.topMargin != 0) {
                            params.topMargin = 0;
                            titleLayout.setLayoutParams(params);
                        }
                        // 显示悬浮标题，匹配第一个可见的item
                        if (firstVisibleItem == 0) {
                            // At the very top with the first row fully in view, the title is
                            // hidden and nothing more is done, so it doesn't double the row
                            // beneath it.
                            if (top >= 0) {
                                titleLayout.setVisibility(View.GONE);
                                return;
                            } else {
                                titleLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Header rows resolve to null, which hides the title; a contact row shows its
                    // initial.
                    if (view.getItemAtPosition(firstVisibleItem) != null) {
                        titleLayout.setVisibility(View.VISIBLE);
                        ContactItem item = (ContactItem) view
                                .getItemAtPosition(firstVisibleItem);
                        char title = item.initial;
                        titleView.setText(String.valueOf(title));
                    } else {
                        titleLayout.setVisibility(View.GONE);
                    }

                } else {
                    titleLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initAdapter() {
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * The list's scroll state is saved under a key specific to this class. On restore it is only
     * stored, because the rows it refers to exist only after the contact request returns.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(listViewStateKey, listView.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listViewState = savedInstanceState.getParcelable(listViewStateKey);
    }

    /**
     * Starts the one-time fetch; later showings reuse the loaded list.
     */
    @Override
    public void onShown() {
        if (!loading && !loaded) {
            showLoadingView();
            requestContacts(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-binds all rows when the page is uncovered, so each check box matches its contact's
     * current status.
     */
    @Override
    public void onUncover(Object from) {
        adapter.notifyDataSetChanged();
        super.onUncover(from);
    }

    /**
     * Reloads unless the base class handled the request, and always reports it as handled.
     */
    @Override
    protected boolean onReloadRequested() {
        if (!super.onReloadRequested()) {
            showLoadingView();
            requestContacts(false);
        }
        return true;
    }

    /**
     * Hides the page before notifying the listener. An allowed contact is returned even though its
     * status is DISABLED, since toggleSelection never moves a DISABLED contact to SELECTED.
     */
    @Override
    protected boolean onConfirmMenuItemClicked(MenuItem item) {
        hide(true);

        if (confirmListener != null) {
            List<ContactItem> selectedList = new ArrayList<ContactItem>();
            for (ContactItem contact : contacts) {
                if (contact.status == ContactItem.ContactStatus.SELECTED ||
                        (allowedUids != null && allowedUids.contains(contact.uid))) {
                    selectedList.add(contact);
                }
            }

            confirmListener.onConfirmClicked(selectedList);
        }
        return true;
    }

    /**
     * Builds the side bar's letters: one upper-cased string per distinct initial, sorted by char
     * code with "#" last. For example, initials B, #, A, B give A, B, #. A null list yields null.
     */
    private List<String> getSectionLetters() {
        if (contacts == null) {
            return null;
        }

        Set<String> letterSet = new HashSet<String>();
        for (ContactItem contact : contacts) {
            if (contact != null) {
                letterSet.add(String.valueOf(contact.initial).toUpperCase());
            }
        }

        ArrayList<String> letterList = new ArrayList<String>(letterSet);
        Collections.sort(letterList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String o1, String o2) {
                if (o1 == null || o1.length() == 0) return -1;
                if (o2 == null || o2.length() == 0) return 1;
                char c1 = o1.charAt(0);
                char c2 = o2.charAt(0);
                if (c2 == '#') return -1;
                if (c1 == '#') return 1;
                return c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
            }
        });

        return letterList;
    }

    /**
     * Replaces the contents of contacts with the entries of array that have a non-empty nickname.
     * A uid found in disabledUids or allowedUids makes that contact DISABLED, and other contacts
     * are left as created. The side bar letters are set before sorting, which is harmless because
     * getSectionLetters sorts them itself. The contacts are then sorted with ContactComparator.
     */
    private void loadContacts(JSONArray array) {
        if (contacts != null) {
            contacts.clear();
        }
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject contactJson = array.optJSONObject(i);
                // Skipping entries without a nickname also guarantees that createContact can read
                // a first character.
                if (!TextUtils.isEmpty(contactJson.optString("nickname"))) {
                    ContactItem contact = createContact(
                        contactJson.optLong("uid"),
                        contactJson.optInt("user_type"),
                        contactJson.optString("nickname"),
                        contactJson.optString("avatar_url"),
                        contactJson.optString("signature"));

                    if (disabledUids != null) {
                        for (long uid : disabledUids) {
                            if (contact.uid == uid) {
                                contact.status = ContactItem.ContactStatus.DISABLED;
                                break;
                            }
                        }
                    }

                    if (allowedUids != null) {
                        for (long uid : allowedUids) {
                            if (contact.uid == uid) {
                                contact.status = ContactItem.ContactStatus.DISABLED;
                                break;
                            }
                        }
                    }

                    contacts.add(contact);
                }
            }

            sideBar.setAlphaArray(getSectionLetters());
        }

        Collections.sort(contacts, new ContactComparator());
    }

    /**
     * The initial is PinyinHelper's first letter for the nickname's first character, and anything
     * outside A to Z becomes '#'. As a result every contact falls into one of at most 27 sections.
     */
    private ContactItem createContact(long uid, int userType, String nickname, String avatarUrl, String signature) {
        ContactItem contact = new ContactItem();
        contact.uid = uid;
        contact.nickname = nickname;
        contact.avatarUrl = avatarUrl;
        contact.signature = signature;

        char letter = PinyinHelper.getFirstLetter(contact.nickname.charAt(0));
        if (isUpperLetter(letter)) {
            contact.initial = letter;
        } else {
            contact.initial = '#';
        }

        return contact;
    }

    /**
     * Fetches the contact list for the session's own uid, passes forceNet through to GroupApi, and
     * applies the result in the callback.
     */
    private void requestContacts(boolean forceNet) {
        loading = true;

        GroupApi.fetchContactList(selfInfo.uid, forceNet, true,
                new JsonCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject data,
                                  boolean fromCache, int statusCode, int code, String message) {
                        loading = false;
                        loaded = true;

                        // Success is judged by code 0 alone, and statusCode is ignored. On
                        // failure, the error view shows only if nothing was loaded before, so
                        // stale contacts stay visible.
                        if (code == 0) {
                            JSONArray array = data.optJSONArray("list");
                            if (array != null) {
                                loadContacts(array);
                                AppLogger.debug("contact list: %d", array.length());
                                adapter.notifyDataSetChanged();
                                // The saved scroll state is applied once, right after the first
                                // successful load refills the rows, and is then cleared so later
                                // reloads keep the current position.
                                if (listViewState != null) {
                                    listView.onRestoreInstanceState(listViewState);
                                    listViewState = null;
                                }
                            }
                            // On code 0 the content view is shown even when the response has no
                            // list.
                            showContentView();
                        } else {
                            if (contacts.size() == 0) {
                                showErrorView();
                            }
                        }
                    }
                });
    }

    /**
     * Shared by row clicks and check box clicks. DISABLED contacts, and NORMAL ones once the limit
     * is reached, stay unchanged, yet confirm and the rows are still refreshed. For example, with
     * maxSelectCount 2 and two selected, a tap on a third NORMAL contact does nothing, while a tap
     * on a selected one clears it.
     */
    private void toggleSelection(ContactItem contact) {
        if (contact == null) {
            AppLogger.error("contact is null");
            return;
        } else {
            // A contact is selected only while fewer than maxSelectCount are.
            if (contact.status == ContactItem.ContactStatus.NORMAL && countSelected() < maxSelectCount) {
                contact.status = ContactItem.ContactStatus.SELECTED;
            } else if (contact.status == ContactItem.ContactStatus.SELECTED) {
                contact.status = ContactItem.ContactStatus.NORMAL;
            }
        }

        int selectedCount = countSelected();
        // Confirm is enabled by any selection; maxSelectCount is the most that can be selected.
        getToolbar().getMenu().getItem(0).setEnabled(selectedCount > 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts by scanning every contact; allowed contacts are DISABLED, so they never count toward
     * maxSelectCount.
     */
    private int countSelected() {
        int count = 0;
        for (ContactItem contact : contacts) {
            if (contact.status == ContactItem.ContactStatus.SELECTED) {
                ++count;
            }
        }

        return count;
    }

    private boolean isUpperLetter(char letter) {
        return letter >= 'A' && letter <= 'Z';
    }

    /**
     * Adapts contacts directly, so positions here exclude the list's header. Sections are
     * identified by the initial's char code rather than by an index into getSections.
     */
    private class ContactAdapter extends BaseAdapter implements SectionIndexer {

        public class ContactViewHolder {
            private TextView headerView;
            private TextView nameView;
            private ImageView avatarView;
            private CheckBox checkBox;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ContactViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(
                        R.layout.lilithchat_sdk_page_select_contact_list_item, parent, false);
                viewHolder.headerView = convertView.findViewById(R.id.lilithchat_sdk_tv_contact_item_header);
                viewHolder.nameView = convertView
                        .findViewById(R.id.lilithchat_sdk_tv_contact_name);
                viewHolder.avatarView = convertView
                        .findViewById(R.id.lilithchat_sdk_iv_contact_avatar);
                viewHolder.checkBox = convertView.findViewById(R.id.lilithchat_sdk_cb_select_contact);
                // The listener is made once per inflated row and reads the row's position from the
                // check box tag, which is rewritten on every bind because rows are recycled.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        ContactItem contact = contacts.get(position);

                        toggleSelection(contact);
                    }
                });

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ContactViewHolder) convertView.getTag();
            }

            ContactItem contact = contacts.get(position);
            
            viewHolder.checkBox.setTag(position);

            // 是否显示分组布局
            int section = getSectionForPosition(position);
            // A row shows its letter header only when it is the first contact with its initial;
            // for example, the first of several 'C' contacts shows 'C' and the rest hide it.
            int first = getPositionForSection(section);
            if (position == first) {
                viewHolder.headerView.setVisibility(View.VISIBLE);
                viewHolder.headerView.setText(String.valueOf(contact.initial));    
            } else {
                viewHolder.headerView.setVisibility(View.GONE);
            }
            viewHolder.headerView.setTag(contact.initial);
            viewHolder.nameView.setText(contact.nickname);
            ImageLoader.loadImage(viewHolder.avatarView, contact.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);

            switch (contact.status) {
                // NORMAL and SELECTED rows keep an enabled check box; only DISABLED rows are
                // locked.
                case NORMAL:
                    viewHolder.checkBox.setChecked(false);
                    viewHolder.checkBox.setEnabled(true);
                    break;
                case SELECTED:
                    viewHolder.checkBox.setChecked(true);
                    viewHolder.checkBox.setEnabled(true);
                    break;
                // A DISABLED row is checked only for an allowed contact, which confirm always
                // includes.
                case DISABLED:
                    viewHolder.checkBox.setChecked(allowedUids != null && allowedUids.contains(contact.uid));
                    viewHolder.checkBox.setEnabled(false);
                    break;
            }

            return convertView;
        }

        /**
         * Returns the first index whose initial equals the section char code. When no contact has
         * that initial, two particular codes return -2 and -3 for the side bar, and any other code
         * gives -1. The scan is linear and runs for each bound row and each letter touch.
         */
        @Override
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                ContactItem contact = contacts.get(i);
                if (contact.initial == section) {
                    return i;
                }
            }
            
            if (0x2191 == section) {
                return -2;
            } else if (0x2606 == section) {
                return -3;
            }
            
            return -1;
        }

        /**
         * A position's section is just its initial's char code, the same value
         * getPositionForSection takes.
         */
        @Override
        public int getSectionForPosition(int position) {
            return contacts.get(position).initial;
        }

        /**
         * Returns null; the side bar gets its letters from getSectionLetters instead.
         */
        @Override
        public Object[] getSections() {
            return null;
        }
    }

    
}
