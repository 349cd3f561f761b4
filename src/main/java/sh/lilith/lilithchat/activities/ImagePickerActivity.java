/*
 * Lets the user pick up to a given number of the device's images and returns their file paths to
 * the calling activity. startForResult puts the limit into the intent. onCreate reads every image
 * path from the media store, newest first, into paths and shows them as a multiple-choice list
 * whose click handler undoes any check past the limit. The confirm menu item collects the checked
 * rows in list order and finishes with RESULT_OK.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import sh.lilith.lilithchat.R;

/**
 * Lists the device's images; confirm returns the chosen paths, at most the given count, as the
 * string list extra result_selected_images.
 */
public class ImagePickerActivity extends AppCompatActivity {
    public enum PickerMode {
        IMAGE_PICKER
    }

    /**
     * Extra keys that startForResult writes into the intent that onCreate reads back.
     */
    private static final String KEY_MODE = "picker_mode";
    private static final String KEY_MAX_COUNT = "max_count";

    /**
     * Holds paths in the same order as the list rows, so a checked position indexes straight into
     * it.
     */
    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView listView;

    public static void startForResult(Activity activity, int requestCode, PickerMode mode, int maxCount) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(KEY_MODE, mode);
        intent.putExtra(KEY_MAX_COUNT, maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the file path column is read, sorted by date added descending; a null cursor leaves
        // the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }

        // Falls back to a single image when the caller set no limit.
        final int maxCount = getIntent().getIntExtra(KEY_MAX_COUNT, 1);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already checked the tapped row when this runs, so a count above the
                // limit means this tap went one too far. With maxCount 3 and three rows checked, a
                // fourth tap makes the count four and is unchecked again, leaving three.
                if (listView.getCheckedItemCount() > maxCount) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        setContentView(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lilithchat_sdk_menu_confirm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than confirm go to the default handling.
        if (item.getItemId() != R.id.lilithchat_sdk_menu_item_confirm) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> selected = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // The checked array holds only positions that were touched; any other position reads as
        // false.
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                selected.add(paths.get(i));
            }
        }
        // An empty list is returned when nothing is checked.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("result_selected_images", selected));
        finish();
        return true;
    }
}
