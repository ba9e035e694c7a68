/*
 * Stand-in for the image selector library, which no registry serves: a small working picker. It
 * lists the image files under external storage, lets the user tick up to maxSelectNum of them and
 * returns their paths as the ArrayList<String> extra "outputList" (request code 66). It has no
 * camera, preview or crop.
 */
package com.yongchun.library.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class ImageSelectorActivity extends Activity {

    private static final int REQUEST_IMAGE = 66;
    private static final String REQUEST_OUTPUT = "outputList";
    private static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";

    private final ArrayList<String> images = new ArrayList<>();

    /**
     * This stub ignores mode, showCamera, enablePreview and enableCrop, while the library uses
     * them for single or multiple choice, a camera entry, preview and cropping.
     */
    public static void start(Activity activity, int maxSelectNum, int mode, boolean showCamera,
                             boolean enablePreview, boolean enableCrop) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
        activity.startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int maxSelectNum = getIntent().getIntExtra(EXTRA_MAX_SELECT_NUM, 1);
        findImages(Environment.getExternalStorageDirectory());

        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, images));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listView.getCheckedItemCount() > maxSelectNum) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(ImageSelectorActivity.this, "最多选择 " + maxSelectNum + " 张图片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button doneButton = new Button(this);
        doneButton.setText("完成");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selected = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < images.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(images.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra(REQUEST_OUTPUT, selected));
                finish();
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(doneButton);
        root.addView(listView);
        setContentView(root);
    }

    private void findImages(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                findImages(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                images.add(file.getAbsolutePath());
            }
        }
    }
}
