/*
 * Shows a picker of emotion packs: a menu row with one icon button per pack, and above it a
 * ViewPager of grid pages for the chosen pack, with a page indicator and a send button.
 * setEmotionPackList builds the menu and posts selectPack(0). selectPack installs a per-pack
 * EmotionPagerAdapter that is cached by index, and each adapter builds and caches its page views,
 * every one a GridView backed by an EmotionGridAdapter. A tap on a grid cell either edits the
 * bound EditText (packs with showSend: insert at the cursor or delete backwards) or goes to the
 * OnEmotionSelectedListener. bindEditText has to be called before taps on showSend packs or on the
 * send button, since inputEditText is used without a null check there.
 */
package sh.lilith.lilithchat.lib.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.emoji.EmojiTextParser;
import sh.lilith.lilithchat.lib.ui.PageIndicator;
import sh.lilith.lilithchat.lib.util.DeviceUtil;

/**
 * 自定义表情控件
 */
public class EmotionSelector extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Used only for packs without showSend. GAME packs get the whole Emotion through
     * onExtEmotionSelected; all other packs get the pack id and key.
     */
    public interface OnEmotionSelectedListener {
        void onEmotionSelected(int packId, String key);
        void onExtEmotionSelected(Emotion emotion);
    }

    /**
     * Adapter for one page's cells, already padded with blank and delete cells by buildPageItems.
     */
    class EmotionGridAdapter extends BaseAdapter {
        private List<Emotion> items;
        private EmotionPack pack;

        EmotionGridAdapter(EmotionPack pack, List<Emotion> items) {
            this.pack = pack;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // EMOJI packs need two view types (an image cell for delete and text cells for
            // glyphs); other packs use image cells only.
            if (pack.getType() == EmotionPack.EmotionPackType.EMOJI) {
                return 2;
            }
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Below Lollipop every cell is an image. On Lollipop and later, EMOJI pack cells are
            // text except the delete cell, which stays an image.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return 0;
            } else {
                if (pack.getType() == EmotionPack.EmotionPackType.EMOJI) {
                    Emotion emoji = (Emotion) getItem(position);
                    if ("@del@del=".equals(emoji.key)) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            Emotion emotion = (Emotion) getItem(position);

            View view;
            // convertView can be cast safely because the list recycles views separately for each
            // type returned by getItemViewType.
            if (type == 0) {
                ImageView iv;
                if (convertView == null) {
                    iv = createImageView();
                    view = iv;
                } else {
                    view = convertView;
                    iv = (ImageView) convertView;
                }
                bindImage(iv, emotion);
            } else if (type == 1){
                TextView tv;
                if (convertView == null) {
                    tv = createTextView();
                    view = tv;
                } else {
                    view = convertView;
                    tv = (TextView) convertView;
                }
                bindText(tv, emotion);
            } else {
                view = convertView;
            }
            return view;
        }

        private ImageView createImageView() {
            // Cells fill their column's width and take their height and padding from the pack.
            int padding = pack.padding;
            ImageView iv = new ImageView(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, pack.itemHeight);
            iv.setLayoutParams(params);
            iv.setPadding(padding, padding, padding, padding);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return iv;
        }

        private TextView createTextView() {
            int padding = pack.padding;
            TextView tv = new TextView(getContext());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, pack.itemHeight);
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, padding, padding, padding);
            // The dp value is converted to pixels, and setTextSize is told the size is in pixels.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DeviceUtil.dpToPx(getContext(), 8));
            tv.setTextColor(0xFF000000);
            return tv;
        }

        private void bindImage(ImageView iv, Emotion emotion) {
            // A null key marks a blank filler cell. INVISIBLE, unlike GONE, keeps its slot in the
            // grid, so the delete cell stays in the last position.
            if (emotion.key != null) {
                if ("@del@del=".equals(emotion.key)) {
                    iv.setImageResource(R.drawable.lilithchat_sdk_emotion_delete);
                } else {
                    iv.setImageBitmap(emotion.loadBitmap(getContext()));
                }
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }

            // The tag is set even on blank cells, because onItemClick reads the Emotion from it.
            iv.setTag(emotion);
        }

        private void bindText(TextView tv, Emotion emotion) {
            if (emotion.key != null) {
                // The glyph is rendered from the emotion's code, not its key.
                tv.setText(EmojiTextParser.getInstance().parse(emotion.code));
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            tv.setTag(emotion);
        }
    }

    class EmotionPagerAdapter extends PagerAdapter implements AdapterView.OnItemClickListener{
        private EmotionPack pack;
        /**
         * Page views are cached by position. destroyItem only detaches a view, so instantiateItem
         * can re-add the same view later without rebuilding it.
         */
        private SparseArray<View> pageViews = new SparseArray<>();

        public EmotionPagerAdapter(EmotionPack pack) {
            this.pack = pack;
        }

        @Override
        public int getCount() {
            return pack != null ? pack.getPageCount() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews.get(position);
            if (view == null) {
                view = createPageView(buildPageItems(position));
                pageViews.put(position, view);
            }
            container.addView(view);
            return view;
        }

        /**
         * Example: 50 emotions, page size 21, with delete enabled, gives 20 slots per page. Page 0
         * gets items 0–19, page 1 gets 20–39, and page 2 gets 40–49 plus 10 blanks, and each page
         * then gets the delete cell, for 21 cells.
         */
        private List<Emotion> buildPageItems(int position) {
            int totalItems = pack.getItemCount();
            int pageSize;
            if (pack.hasDelete) {
                pageSize = pack.getPageSize() - 1;
            } else {
                pageSize = pack.getPageSize();
            }

            int fromIndex;
            int toIndex;
            // Shortcut for a single short page without delete: the pack's own list is returned as
            // is, not copied.
            if (totalItems < pageSize && !pack.hasDelete) {
                return pack.getEmotions();
            } else {
                fromIndex = position * pageSize;
                toIndex = fromIndex + pageSize;
                // The end is clamped so the last page stops at the item count.
                if (toIndex >= totalItems) {
                    toIndex = totalItems;
                }

                // subList is a view onto the pack's list, so it is copied before padding;
                // otherwise blanks and delete cells would be written into the pack.
                List<Emotion> list = new ArrayList<>(pack.getEmotions().subList(fromIndex, toIndex));
                if (pack.hasDelete) {
                    // Blank Emotions (null key) fill the short last page, so the delete cell lands
                    // in the same slot on every page.
                    while (list.size() < pageSize) {
                        list.add(new Emotion());
                    }
                    list.add(new Emotion(pack, "@del@del=", null));
                }

                return list;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Each page is a RelativeLayout that centres a GridView, with spacing, columns and padding
         * taken from the pack.
         */
        private View createPageView(List<Emotion> items) {
            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            GridView gv = new GridView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            gv.setLayoutParams(params);
            gv.setPadding(pack.paddingLeft, pack.paddingTop, pack.paddingRight, pack.paddingBottom);
            gv.setVerticalSpacing(pack.verticalSpacing);
            gv.setHorizontalSpacing(pack.horizontalSpacing);
            gv.setNumColumns(pack.numColumns);
            gv.setColumnWidth(pack.columnWidth);
            gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gv.setSelector(R.drawable.lilithchat_sdk_emotion_grid_item_selector);
            gv.setHorizontalFadingEdgeEnabled(false);
            gv.setVerticalFadingEdgeEnabled(false);
            gv.setOnItemClickListener(this);
            gv.setAdapter(new EmotionGridAdapter(pack, items));
            rl.addView(gv);

            return rl;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Read from the tag, so the delete cell follows the same path as real items; blank
            // filler cells (null key, no pack) do nothing.
            Emotion emotion = (Emotion) view.getTag();
            if (emotion == null || emotion.key == null) {
                return ;
            }

            // Packs with a send button edit the bound text directly; all other packs report
            // through the listener.
            if (emotion.getPack().showSend) {
                int start = inputEditText.getSelectionStart();
                // A selection start of -1 (no cursor) is treated as the start of the text.
                if (start == -1) {
                    start = 0;
                }
                int end = start;
                // Example: text "ab[smile]" with the cursor at 9. start becomes 8, and since the
                // last "]" is at 8, start moves to the "[" at 2, so delete(2, 9) removes
                // "[smile]". If the last two characters form an emoji, that check comes afterwards
                // and wins. Otherwise a single character is removed. With the cursor at 0, start
                // is -1 and the guard skips deleting.
                if (emotion.key.equals("@del@del=")) {
                    if (inputEditText.length() > 0) {
                        start = start - 1;
                        String text = inputEditText.getText().subSequence(0, end).toString();
                        if (text.lastIndexOf("]") == start) {
                            int i = text.lastIndexOf("[");
                            if (i > -1) {
                                start = i;
                            }

                        }
                        if (end - 2 >= 0) {
                            // check emoji
                            String s = text.substring(end - 2, end);
                            if (EmojiTextParser.getInstance().isEmoji(s)) {
                                start = end - 2;
                            }
                        }

                        if (start >= 0 && end > start) {
                            inputEditText.getText().delete(start, end);
                        }
                    }
                } else {
                    // Below Lollipop the raw key is inserted and TextChangeWatcher then parses the
                    // inserted range; on later versions the rendered emoji from the code is
                    // inserted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inputEditText.getText().insert(start, emotion.key);
                    } else {
                        inputEditText.getText().insert(start, EmojiTextParser.getInstance().parse(emotion.code));
                    }
                }
            } else {
                // With no listener set, taps on packs without showSend are ignored.
                if (selectedListener == null) {
                    return ;
                }
                if (emotion.getPack().getType() == EmotionPack.EmotionPackType.GAME) {
                    selectedListener.onExtEmotionSelected(emotion);
                } else {
                    selectedListener.onEmotionSelected(emotion.getPack().id, emotion.key);
                }
            }
        }
    }

    /**
     * Remembers the range reported by onTextChanged and re-parses only that span once the edit is
     * applied. Inserting "[smile]" at 2 calls parseRange(s, 2, 9); a pure deletion has count 0, so
     * the range is empty.
     */
    class TextChangeWatcher implements TextWatcher {
        private int startIndex;
        private int changeCount;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            startIndex = start;
            changeCount = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            EmotionParser.getInstance().parseRange(s, startIndex, startIndex + changeCount);
        }
    }

    private ViewPager emotionPager;
    private ViewGroup menuContainer;
    private PageIndicator pageIndicator;
    private Button sendButton;
    /**
     * Stays -1 until the first selectPack, which then has no previous button to deselect.
     */
    private int selectedIndex = -1;
    /**
     * Menu buttons keyed by pack index; 5 is only the starting capacity.
     */
    private SparseArray<View> menuItemViews = new SparseArray<>(5);
    /**
     * One adapter per pack index is kept, so switching back to a pack reuses its already built
     * page views.
     */
    private SparseArray<EmotionPagerAdapter> pagerAdapters = new SparseArray<>(5);
    private List<EmotionPack> emotionPacks;
    private EditText inputEditText;
    private OnEmotionSelectedListener selectedListener;
    private TextChangeWatcher textWatcher;

    public EmotionSelector(Context context) {
        super(context);
        initViews(context);
    }

    public EmotionSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EmotionSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.lilithchat_sdk_emotion_selector, this);
        emotionPager = findViewById(R.id.lilithchat_sdk_vp_emotion);
        menuContainer = findViewById(R.id.lilithchat_sdk_layout_emotion_pack_menu_item_container);
        pageIndicator = findViewById(R.id.lilithchat_sdk_page_indicator);
        sendButton = findViewById(R.id.lilithchat_sdk_btn_send);

        emotionPager.setOnPageChangeListener(this);
        sendButton.setOnClickListener(this);

        textWatcher = new TextChangeWatcher();
    }

    public void bindEditText(EditText editText) {
        inputEditText = editText;
        inputEditText.addTextChangedListener(textWatcher);
    }

    public void setOnEmotionSelectedListener(OnEmotionSelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * 设置Emotion列表
     * @param emotionPacks Emotion列表
     */
    public void setEmotionPackList(List<EmotionPack> emotionPacks) {
        this.emotionPacks = emotionPacks;
        // The loop index is copied into a final local for the click listener, and tapping the pack
        // that is already selected does nothing.
        for (int i = 0; i < emotionPacks.size(); ++i) {
            final int index = i;
            EmotionPack pack = emotionPacks.get(i);
            addPackMenuItem(i, pack.getIcon(getContext()),
                    true,
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (selectedIndex != index) {
                                selectPack(index);
                            }
                        }
                    });
        }

        // Posted instead of called directly, so the first pack is selected on a later pass of the
        // view's message queue rather than during this call.
        post(new Runnable() {
            @Override
            public void run() {
                selectPack(0);
            }
        });
    }

    /**
     * 切换到指定Index的pack，this will not change the visibility of EmotionSelector,
     * it is up to the caller to set the visibility to VISIBLE in order to show the emoticons.
     *
     * @param index the pack index to seek.
     */
    public void selectPack(int index) {
        // Clears the highlight on the previous button before marking the new one.
        if (selectedIndex != -1) {
            View view = menuItemViews.get(selectedIndex);
            if (view != null) {
                view.setSelected(false);
            }
        }
        selectedIndex = index;
        menuItemViews.get(index).setSelected(true);

        EmotionPack pack = emotionPacks.get(index);
        EmotionPagerAdapter pagerAdapter = pagerAdapters.get(index);
        if (pagerAdapter == null) {
            pagerAdapter = new EmotionPagerAdapter(pack);
            pagerAdapters.put(index, pagerAdapter);
        }

        emotionPager.setAdapter(pagerAdapter);
        // The indicator count and the send button's visibility are reset for each pack, and the
        // button only shows for showSend packs.
        pageIndicator.setItemCount(pack.getPageCount());
        if (pack.showSend) {
            sendButton.setVisibility(VISIBLE);
        } else {
            sendButton.setVisibility(GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the indicator in step with swipes between pages.
        pageIndicator.setCurrentItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        // The send button doesn't send anything itself. It fires IME_ACTION_SEND on the bound
        // EditText, so that EditText's editor-action listener handles sending.
        inputEditText.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private void addPackMenuItem(int index, Bitmap icon, boolean isPack, OnClickListener clickListener) {
        // Each button is one sixth of the screen width (1080 px gives 180 px) and is followed by a
        // 1 px divider.
        int size = getResources().getDisplayMetrics().widthPixels / 6;
        int padding = DeviceUtil.dpToPx(getContext(), 6);
        ImageButton button = new ImageButton(getContext());
        button.setLayoutParams(new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setImageBitmap(icon);
        button.setBackgroundResource(R.drawable.lilithchat_sdk_white_item_selector);
        button.setPadding(padding, padding, padding, padding);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setTag(index);

        // Only pack buttons are stored in menuItemViews, which selectPack uses to find the button
        // to highlight.
        if (isPack) {
            menuItemViews.put(index, button);
        }

        button.setOnClickListener(clickListener);
        menuContainer.addView(button);

        View divider = new View(getContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        divider.setBackgroundResource(R.color.lilithchat_sdk_color_dad);
        menuContainer.addView(divider);
    }

    public void setEmotionPackMenuVisibility(int visibility) {
        // The menu row and its divider are shown or hidden together.
        menuContainer.setVisibility(visibility);
        findViewById(R.id.lilithchat_sdk_view_divider).setVisibility(visibility);
    }
}
