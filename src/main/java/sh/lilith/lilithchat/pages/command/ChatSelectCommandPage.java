/*
 * Lists the items of one registered command so that one can be picked, with a search box that
 * filters them by name. newInstance stores the command string and a selection position in the
 * bundle. onShow looks the command up in CommandRegistry, sets the title and copies its items into
 * both lists. Each text change rebuilds filteredCommands from allCommands. A tapped row sends the
 * command info, the chosen item and the stored position to the ItemSelectListener, then closes the
 * page.
 */
package sh.lilith.lilithchat.pages.command;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.command.config.CommandInfo;
import sh.lilith.lilithchat.command.config.CommandItem;
import sh.lilith.lilithchat.command.config.CommandRegistry;
import sh.lilith.lilithchat.lib.util.ImageLoader;
import sh.lilith.lilithchat.common.page.BasePage;
import sh.lilith.lilithchat.common.ui.DrawableEditText;
import sh.lilith.lilithchat.lib.util.KeyboardUtil;

public class ChatSelectCommandPage extends BasePage implements TextWatcher, DrawableEditText.DrawableClickListener {
    private DrawableEditText searchBox;
    private CommandAdapter adapter;
    /**
     * The full item set from the command, used as the source for every filter pass.
     */
    final private List<CommandItem> allCommands = new ArrayList<CommandItem>();
    /**
     * The items the adapter shows, and the list that onItemClick indexes. It must be changed
     * together with a notifyDataSetChanged call.
     */
    final private List<CommandItem> filteredCommands = new ArrayList<CommandItem>();
    private CommandInfo commandInfo;
    private ItemSelectListener selectListener;
    /**
     * Passed back unchanged to the listener with the chosen item.
     */
    private int selectionStart;

    private ChatSelectCommandPage(PageActivity activity) {
        super(activity);
        initAdapter();
    }

    public static ChatSelectCommandPage newInstance(PageActivity activity, String cmd, int selectionStart) {
        ChatSelectCommandPage page = new ChatSelectCommandPage(activity);
        Bundle bundle = page.getBundle();
        bundle.putString("command_str", cmd);
        bundle.putInt("selection_start", selectionStart);
        return page;
    }

    public void setSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }

    @Override
    protected void initHeader(ViewStub viewStub) {
        if (viewStub != null) {
            // The search box exists only when a stub is supplied. Its clear drawable and text
            // watcher are both wired to this page.
            viewStub.setLayoutResource(R.layout.lilithchat_sdk_contact_search_box);
            viewStub.inflate();

            searchBox = (DrawableEditText) findViewById(R.id.lilithchat_sdk_et_search);
            searchBox.setDirectionEnable(2);
            searchBox.setDrawableClickListener(this);
            searchBox.addTextChangedListener(this);
            searchBox.setHint(null);//禁用hint
        }
    }

    private void initAdapter() {
        adapter = new CommandAdapter();
        getListView().setAdapter(adapter);
    }

    @Override
    public void onShow() {
        super.onShow();

        String commandStr = getBundle().getString("command_str");
        selectionStart    = getBundle().getInt("selection_start");

        if (commandStr != null) {
            commandInfo = CommandRegistry.getInstance().findCommand(commandStr);
        }

        // If no command matches the string, both lists stay empty and the title is left unchanged.
        if (commandInfo != null) {
            if (commandInfo.title != null) {
                setTitle(commandInfo.title);
            }

            if (commandInfo.items != null) {
                allCommands.addAll(commandInfo.items);
                filteredCommands.addAll(allCommands);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyboardUtil.hideSoftInput(searchBox);
        if (selectListener != null) {
            // position is used directly as an index into filteredCommands, the list the adapter
            // shows.
            selectListener.onSelect(commandInfo, filteredCommands.get(position), selectionStart);
        }
        // The page closes even when no listener is set.
        closePage();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        filteredCommands.clear();

        // An empty query restores the full list.
        if (s.length() == 0) {
            filteredCommands.addAll(allCommands);
        } else {
            // The match is a case-insensitive substring test, so "ki" matches "Kick". Null entries
            // and items without a name never match a non-empty query.
            String keyword = s.toString().toLowerCase();

            for (CommandItem command : allCommands) {
                if (command != null && command.name != null && command.name.toLowerCase().contains(keyword)) {
                    filteredCommands.add(command);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onDrawableClick(View v, int direction, Drawable curDrawable) {
        switch (direction) {
            case 2:
                // Clearing the text triggers afterTextChanged, which restores the full list.
                searchBox.setText("");
                return true;
        }
        return false;
    }

    private class CommandViewHolder {
        private ImageView avatarView;
        private TextView titleView;
        private TextView subtitleView;
        private Button actionButton;
    }

    private class CommandAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredCommands.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredCommands.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommandViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new CommandViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lilithchat_sdk_common_list_item, parent, false);
                ((ViewStub)convertView.findViewById(R.id.lilithchat_sdk_vs_content)).inflate();
                viewHolder.avatarView = convertView.findViewById(R.id.lilithchat_sdk_iv_avatar);
                viewHolder.titleView = convertView.findViewById(R.id.lilithchat_sdk_tv_title);
                viewHolder.subtitleView = convertView.findViewById(R.id.lilithchat_sdk_tv_subtitle);
                viewHolder.actionButton = convertView.findViewById(R.id.lilithchat_sdk_btn_action);
                // The action button is hidden here, once per inflated row, so recycled rows never
                // show it.
                viewHolder.actionButton.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CommandViewHolder) convertView.getTag();
            }

            CommandItem item = (CommandItem) getItem(position);
            if (item != null) {
                // Every field is bound, null ones as empty or the default avatar, so a recycled row
                // shows nothing of the item it showed before.
                ImageLoader.loadImage(viewHolder.avatarView, item.avatarUrl, R.drawable.lilithchat_sdk_user_default_avatar);
                viewHolder.titleView.setText(item.name);
                viewHolder.subtitleView.setText(item.description);
            }

            return convertView;
        }
    }

    public interface ItemSelectListener {
        void onSelect(CommandInfo info, CommandItem item, int selectionStart);
    }
}
