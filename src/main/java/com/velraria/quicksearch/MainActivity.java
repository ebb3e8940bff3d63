/*
 * Shows a short-lived search panel: a text field, a grid of configured search targets, chips of
 * recent searches or live suggestions, and an optional picture query. onCreate prepares the window
 * and, on first run, seeds defaults on a background thread before setupPanel reads grid items,
 * panel color and visible range from preferences. onPostCreate then loads the recent-search chips
 * and applies picture_mode or a hint from the intent. A grid tap goes through setupItemClicks to
 * performSearch with the typed text, the clipboard fallback, or null for an image search. The
 * activity finishes itself in onStop unless launchingExternal marks that it started another
 * screen.
 */
package com.velraria.quicksearch;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.suggest.TextSearchTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText searchText;
    private String clipboardText;

    private DragGridLayout searchGrid;
    /**
     * Package names of the configured items, each followed by "&&".
     */
    private StringBuilder selectedPackages;
    private InputMethodManager inputMethod;

    private boolean saveRecent;
    /**
     * Stays null while saving is off; performSearch drops the oldest entry once it holds ten, and
     * onStop persists it.
     */
    private List<String> recentSearches;

    private ImageView selectedImage;

    /**
     * Clipboard text used as the query when the input is empty; null means no fallback, so an
     * empty search shows a toast instead.
     */
    private String autoPasteText = null;
    private boolean launchingExternal = false; //keeps the activity from finishing in onStop()
    private boolean pictureMode = false; //search with the selected picture instead of text

    /**
     * Returns null when the stream cannot be opened or its data cannot be decoded.
     */
    private Bitmap loadBitmap(Uri selectedImage) {
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(selectedImage)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private TextView createRecentChip(int width, String text, View.OnClickListener listener, int columns) {

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();

        // Every size derives from one grid cell. Example: width 1000 and 10 columns give itemWidth
        // 100 and margin 25, so v_margin is 37 (37.5 truncated) and the horizontal padding 75.
        int itemWidth = width / columns;
        int margin = itemWidth / 4;
        TextView chip = new TextView(MainActivity.this);
        chip.setText(text);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemWidth);
        chip.setBackgroundResource(R.drawable.recent_text_bkg);
        chip.setEllipsize(TextUtils.TruncateAt.END);

        // The measured text plus room for padding and margins decides the span. Example: with
        // itemWidth 100 and margin 25, text 230 px wide spans (230 + 200) / 100 + 1 = 5 columns;
        // text 1000 px wide would give 13 and is cut to the column count.
        int textWidth = (int)chip.getPaint().measureText(text);
        //number of columns the chip spans, limited to the grid's column count
        int span = ((textWidth + 8*margin) / itemWidth) + 1;
        if (span > columns) {
            span = columns;
        }

        int v_margin = (int)(margin * 1.5F);
        lp.setMargins(margin, v_margin, margin, v_margin);
        lp.width = GridLayout.LayoutParams.WRAP_CONTENT;
        lp.height = GridLayout.LayoutParams.WRAP_CONTENT;

        // UNDEFINED start positions let GridLayout place each chip after the previous one, moving
        // to a new row when its span no longer fits.
        lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1);
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, span);
        int h_padding = margin * 3;
        chip.setPadding(h_padding, v_margin, h_padding, v_margin);
        chip.setMaxLines(1);
        chip.setOnClickListener(listener);
        chip.setLayoutParams(lp);

        return chip;
    }

    /**
     * Same rules as ImgSelector.clearCachedImage: the stored path is forgotten and rescanned only
     * after a successful delete.
     */
    private void clearCachedImage(Context context) {

        SharedPreferences prefs = new PreferencesFactory().getPreferences(context);

        String imagePath = prefs.getString("cache_img_path", null);
        if (imagePath != null) {
            File f = new File(imagePath);
            if (f.delete()) {
                prefs.edit().remove("cache_img_path").apply();

                scanFile(context, f);
            }
        }

    }

    private void scanFile(Context context,  File f) {

        MediaScannerConnection.scanFile(context,
                new String[]{f.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    private void showMenu(View v){

        final View contentView =
                View.inflate(v.getContext(), R.layout.pop_menu, null);

        final PopupWindow popWindow = new AnchoredPopup() {

            @Override
            protected void onPopupCreated(View popup, PopupWindow window) {
                TextView camera = popup.findViewById(R.id.menu_camera_btn);
                TextView picture = popup.findViewById(R.id.menu_picture_btn);

                camera.setOnClickListener(this);
                picture.setOnClickListener(this);
            }

            @Override
            protected void onPopupClick(View v) {

                // The same permission gate as in ImgSelector; a false result ends the tap before
                // anything is launched.
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!( new PermissionHelper(MainActivity.this).checkOrRequestPermissions(
                        permissions, 33, true )))
                {
                    return;
                }

                // Set before the camera or picker starts so onStop does not finish this activity
                // while that screen is on top; onActivityResult resets it.
                launchingExternal = true;
                switch (v.getId()) {
                    case R.id.menu_camera_btn:

                        startCameraCapture(18);
                        break;
                    case R.id.menu_picture_btn:

                        startImagePicker(19);
                        break;
                }

                // The image recorded under cache_img_path is cleared off the UI thread, as this
                // deletes a file and edits preferences.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.clearCachedImage(MainActivity.this.getApplicationContext());
                    }
                }).start();

            }
        }.show(contentView);

        // UNSPECIFIED in both directions gives the menu's natural size.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Offsets are relative to the anchor's bottom-left corner. Example: a 300 px wide menu and
        // a 48 x 48 button give x = -300 + 96 = -204 and y = -120, so the menu's right edge lies
        // 96 px right of the button's left edge and its top 120 px above the button's bottom.
        int w =  contentView.getMeasuredWidth() * -1 + v.getWidth() * 2;
        int h =  v.getHeight() * -5 / 2;

        popWindow.showAsDropDown(v, w, h);
    }

    private void performSearch(SearchItem item, String query, View anchor) {

        Bundle option = ViewBundles.forView(anchor);
        // A null query means picture mode: the item launches an image search and nothing is added
        // to the recents.
        if (query == null) {
            item.launchImageSearch(option, anchor);
        } else {

            boolean autoOpenUrl = prefs.getBoolean("auto_open_url", false);

            item.launchSearch(query, option, autoOpenUrl, anchor);

            // With ten or more entries the oldest, at index 0, is dropped before adding, so a full
            // list stays at ten; a repeated query is stored again as a separate entry.
            if (saveRecent) {
                if (recentSearches.size() > 9) {
                    recentSearches.remove(0);
                }
                recentSearches.add(query);
            }

        }

    }

    /**
     * Rebuilds the chip panel from data; deletable is true for stored recents and false for live
     * suggestions, and it governs both removal from recentSearches and the clear button.
     */
    private void showRecentSearches(List<String> data, final boolean deletable) {

        final GridLayout recentPanel = findViewById(R.id.recent_search_layout);


        final View.OnClickListener chipListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Concatenation turns the CharSequence into a String; the chip leaves the panel
                // and its text goes into the input, which, when handleIncomingText registered its
                // watcher, refreshes the panel with suggestions.
                String chipText = "" + ((TextView)v).getText();

                recentPanel.removeView(v); //the chip
                searchText.setText(chipText);
                if (deletable) {
                    // List.remove(Object) drops only the first matching entry, so other copies of
                    // a repeated query remain.
                    recentSearches.remove(chipText);
                }
            }
        };

        // Posted so the chips are built after pending layout, when getWidth and getColumnCount
        // report the panel's size; each run empties the panel first so chips do not pile up.
        recentPanel.post(new Runnable() {
            @Override
            public void run() {

                recentPanel.removeAllViews();

                for (String recent : data) {

                    TextView chip = createRecentChip(recentPanel.getWidth(),
                            recent, chipListener, recentPanel.getColumnCount());

                    recentPanel.addView(chip, chip.getLayoutParams());
                }

                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.alpha_in);
                recentPanel.startAnimation(animation);
            }
        });

        //--------------------clear button---------------------------

        final ImageView clearButton = findViewById(R.id.clear_btn);
        clearButton.post(new Runnable() {
            @Override
            public void run() {

                if (deletable) {

                    clearButton.setVisibility(View.VISIBLE);

                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty list makes the next saveRecentSearches store null, which
                            // removes the saved key.
                            recentSearches.clear();
                            recentPanel.removeAllViews();
                            v.setVisibility(View.GONE);
                        }
                    });
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void startCameraCapture(int requestCode) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Unlike ImgSelector, the capture file lives in the external cache directory, which
        // onActivityResult reads back.
        File cacheFile = new File(getExternalCacheDir() + "/cache_img.jpg");

        if (cacheFile.exists()) {
            cacheFile.delete();
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.velraria.quicksearch.fileProvider", cacheFile);
        } else {
            uri = Uri.fromFile(cacheFile);
        }

        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(i, requestCode); //onActivityResult is called
    }
    private void startImagePicker(int requestCode) {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        try {
            startActivityForResult(i, requestCode); //onActivityResult is called
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initialize() {

        setupPanel();
    }

    private void loadRecentSearches() {

        // is_save_recent defaults to true; when off, recentSearches stays null and nothing is
        // shown or saved.
        saveRecent = prefs.getBoolean("is_save_recent", true);

        if (!saveRecent) {
            return;
        }

        // Preferences are parsed only once; later calls reuse the in-memory list, including
        // searches added since.
        if (recentSearches == null) {
            recentSearches = new ArrayList<>();

            //stored as entries separated by "&&&"
            String stored = prefs.getString("save_recent", null);
            if (stored != null) {
                // Example: "a&&&b&&&" splits into a and b, since trailing empty pieces are
                // dropped; a leading separator yields an empty first piece, which the check below
                // skips.
                String[] split = stored.split("&&&");

                if (split.length <= 0) {
                    return;
                }

                for (String s : split) {
                    if (!"".equals(s)) {
                        recentSearches.add(s);
                    }
                }
            } else {
                // No stored string: return before showing anything, leaving an empty list to
                // collect new searches.
                return;
            }
        }

        showRecentSearches(recentSearches, true);
    }

    private void saveRecentSearches() {

        if (!saveRecent) {
            return;
        }

        // Each entry is followed by "&&&", so [a, b] is stored as "a&&&b&&&"; a null or empty list
        // stores null, which SharedPreferences treats as removing the key.
        String save = null;
        if (recentSearches != null && recentSearches.size() > 0) {
            StringBuilder joined = new StringBuilder();

            for (String recent : recentSearches) {
                joined.append(recent).append("&&&");
            }
            save = joined.toString();
        }

        prefs.edit().putString("save_recent", save).apply();
    }

    private void enterPictureMode() {

        pictureMode = true;
        searchText.setHint(R.string.picture_search);
        searchText.setText("");
        // A non-focusable field turns a tap into a click for OnPanelClickListener, which leaves
        // picture mode.
        searchText.setFocusable(false);

        // A 100 by 100 bound on the downscaled search image gives the preview thumbnail.
        Bitmap bitmap = new BitmapHelper().decodeSampled(
            MyApplication.cacheImagePath, null, 100, 100);

        selectedImage.setImageBitmap(bitmap);
        selectedImage.setVisibility(View.VISIBLE);
    }
    private void setupPanel() {

        ImageView pictureBtn = findViewById(R.id.main_picture_btn);

        int shownIcons = prefs.getInt("show_icons", 7);

        int totalSize = prefs.getInt("list_size", 0);
        searchGrid = findViewById(R.id.search_items);
        // Example: list_size 10 and show_icons 7 pass (7, 4).
        searchGrid.setVisibleRange(shownIcons, totalSize - shownIcons + 1); //+1: includes setting icon
        searchGrid.setEnableDrag(false);
        List<SearchItem> searchItems = new ArrayList<>();
        selectedPackages = new StringBuilder();

        int pc_default = 0xFF607D8B;
        String pc = prefs.getString("panel_color_string", "#607D8B");
        int panelColor;
        // A malformed panel_color_string makes Color.parseColor throw IllegalArgumentException;
        // the fallback equals the default string's color.
        try {
            panelColor = Color.parseColor(pc);
        } catch (Exception e) {
            e.printStackTrace();
            panelColor = pc_default;
        }
        //panel and animation color
        Drawable bkg = getResources().getDrawable(R.drawable.panel_bkg);
        bkg.setTint(panelColor);
        View panel = findViewById(R.id.search_panel);
        panel.setBackground(bkg);

        // Slots are "search_0" to "search_{n-1}". Each names a key whose "_url" and "_pkg" entries
        // hold the URL template and package. Missing slots are skipped, so the grid can hold fewer
        // than list_size items.
        for (int i=0 ; i<totalSize ; i++) {

            String item = prefs.getString("search_" + i, null);
            if (item == null) {
                //not exist. drop this item
            } else {
                String url = prefs.getString(item + "_url", null);
                String packageName = prefs.getString(item + "_pkg", null);
                searchItems.add(new SearchItem(this, item, packageName, url));
                // Items without a package still go into the grid but are left out of
                // selectedPackages.
                if (packageName != null) {
                    selectedPackages.append(packageName).append("&&");
                }
            }
        }

        //the settings item is always appended last
        searchItems.add(new SearchItem(this, "Settings", null, null));

        searchGrid.setPanelColor(panelColor);
        searchGrid.setItems(searchItems);

        setupItemClicks();

        LinearLayout main = findViewById(R.id.parent_view);

        OnPanelClickListener listener = new OnPanelClickListener();
        main.setOnClickListener(listener);
        pictureBtn.setOnClickListener(listener);
        searchText.setOnClickListener(listener);
        selectedImage.setOnClickListener(listener);

        searchText.post(new Runnable() {
            @Override
            public void run() {
                handleIncomingText();
            }
        });

        inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //call after searchText is setup
    private void handleIncomingText() {
        // ACTION_PROCESS_TEXT exists from Android M and carries text selected in another app, and
        // ACTION_SEND carries shared text; only for other intents is the clipboard read, and only
        // with auto_paste on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Intent.ACTION_PROCESS_TEXT.equals(getIntent().getAction())) {
            String selected = getIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT);
            if (selected != null) {
                searchText.setText(selected);
            }
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            String message = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            if (message != null) {
                searchText.setText(message);
            }
        } else {
            if (prefs.getBoolean("auto_paste", false)) {
                clipboardText = readClipboard();
                //clipboard text is shown as hint and used when the input stays empty
                if (!clipboardText.equals("")) {
                    searchText.setHint(clipboardText);
                    autoPasteText = clipboardText;
                }
            }
        }

        // The watcher is added only while this preference, default true, is on; without it the
        // panel keeps the stored recents.
        if (prefs.getBoolean("31416", true)) {
            searchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String sourceString = s.toString();
                    // Non-empty input starts a TextSearchTask whose results replace the panel as
                    // non-deletable chips; clearing the input brings back the stored recents, if
                    // there are any.
                    if (sourceString.length() > 0) {
                        new TextSearchTask(){

                            @Override
                            public void onResult(String[] result) {
                                showRecentSearches(Arrays.asList(result), false);
                            }
                        }.execute(sourceString);
                    } else {
                        if (recentSearches != null && recentSearches.size() > 0) {
                            showRecentSearches(recentSearches, true);
                        }
                    }
                }
            });
        }
    }
    private String readClipboard() {

        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // hasPrimaryClip guards getPrimaryClip; the first item's text is null for a clip without
        // text, which also yields "".
        if (clipboard.hasPrimaryClip()) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (text != null) {
                return text.toString();
            }
        }
        return "";
    }
    private void setupItemClicks() {

        searchGrid.setOnItemClickListener(new DragGridLayout.ItemClickListener() {
            @Override
            public void onItemClick(SearchItem item, View anchor) {
                // The Settings item is matched by the key setupPanel gives it; request code 10
                // makes onActivityResult recreate the activity on return.
                if ("Settings".equals(item.getKey())) {

                    launchingExternal = true;

                    Intent intent = new Intent(MainActivity.this, Settings.class);
                    startActivityForResult(intent, 10);
                    return;
                }

                //when picture mode, item click dont check/need input
                if (pictureMode) {

                    performSearch(item, null, anchor);

                } else {

                    String userQuery = searchText.getText().toString();
                    // Example: with input "" and clipboard "cats" the search is for "cats"; with
                    // no clipboard text a toast is shown and nothing is launched.
                    if ("".equals(userQuery)) {
                        if (autoPasteText != null) {
                            userQuery = autoPasteText;
                        } else {
                            Toast.makeText(MainActivity.this, R.string.main_empty_input_toast,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    performSearch(item, userQuery, anchor);
                }

            }
        });
    }

    public void exit(View v) {

        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // recreate rebuilds the activity so setupPanel reads the changed settings; returning skips
        // the reset below, and the new instance starts with launchingExternal false.
        if (requestCode == 10) {

            //returning from settings
            recreate();

            return;
        }

        if (resultCode == Activity.RESULT_OK) {

            final String cachedFilePath = getExternalCacheDir() + "/cache_img.jpg";

            // Decoding, re-encoding and deleting run on a background thread, and only
            // enterPictureMode is sent back to the UI thread, as it touches views; for code 19 the
            // gallery image is first written to the camera's file so both sources share one path.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (requestCode == 19) {
                        //gallery result
                        new BitmapHelper().saveAsJpeg(cachedFilePath, loadBitmap(data.getData()));
                    }

                    new BitmapHelper().decodeSampled(
                            cachedFilePath,
                            MyApplication.cacheImagePath,
                            800, 800);

                    //cache_img.jpg => search_img.jpg. the full size file is no longer needed
                    File bigSizeFile = new File(cachedFilePath);
                    if (bigSizeFile.exists()) {
                        bigSizeFile.delete();
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            enterPictureMode();
                        }
                    });

                }
            }).start();
        }

        // Reset for every other result, including cancelled ones, so the next onStop finishes the
        // panel again.
        launchingExternal = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //no transition animation
        overridePendingTransition(0, 0);

        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // From Lollipop the layout is drawn behind a transparent status bar instead of using
            // translucent flags.
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Looked up here: on first run onPostCreate uses them before setupPanel has run.
        searchText = findViewById(R.id.search_text);
        selectedImage = findViewById(R.id.main_selected_img);

        prefs = new PreferencesFactory().getPreferences(this);

        // On first run the defaults are seeded off the UI thread and initialize follows on the UI
        // thread, so setupPanel reads the seeded preferences; otherwise it runs at once.
        if (prefs.getBoolean("is_first_run2", true)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    new DefaultSearchSeeder().seedDefaultSearches(getApplicationContext(), prefs);

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            initialize();
                        }
                    });
                }
            }).start();

        } else {
            initialize();
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        loadRecentSearches();

        // picture_mode comes from ImgSelector.modeSelected; search_text only sets a hint, so an
        // untouched input still counts as empty in setupItemClicks.
        if (getIntent().getBooleanExtra("picture_mode", false)) {
            enterPictureMode();

        } else {
            String hintText = getIntent().getStringExtra("search_text");
            if (hintText != null) {
                searchText.setHint(hintText);
            }
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Null until setupPanel has run, which on first run can be later than this.
        if (inputMethod != null) {
            inputMethod.showSoftInput(searchText,0);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

        saveRecentSearches();

        // Recents are saved on every stop. Unless another screen was started from here, stopping
        // finishes the activity so the panel does not stay in the background, and isFinishing
        // keeps finish from being called twice.
        if (!launchingExternal && !isFinishing()) {
            finish();
        }
    }

    class OnPanelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Tapping the background hides the keyboard and closes without animation; tapping the
            // input leaves picture mode and makes it editable; the picture button opens the source
            // menu.
            switch (view.getId()) {
                case R.id.parent_view:

                    MainActivity.this.inputMethod.hideSoftInputFromWindow(searchText.getWindowToken(),0);
                    MainActivity.this.finish();
                    MainActivity.this.overridePendingTransition(0,0);
                    break;
                case R.id.search_text:

                    searchText.setFocusable(true);
                    searchText.setFocusableInTouchMode(true);
                    searchText.requestFocus();

                    pictureMode = false;
                    selectedImage.setImageBitmap(null);
                    selectedImage.setVisibility(View.GONE);
                    searchText.setHint("");
                    break;
                case R.id.main_picture_btn:
                    MainActivity.this.showMenu(view);
                    break;
            }
        }
    }
}
