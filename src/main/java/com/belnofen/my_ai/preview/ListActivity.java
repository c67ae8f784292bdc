/*
 * Shows photo sizes in five category pages under tabs, plus a search box that swaps the tabs for
 * one flat list of matches, and opens an editor screen for the chosen size. reloadCatalog loads
 * the categories through SizeCatalog, hands each list to the matching SizePage, then calls
 * updateSearch to filter the distinct entries by the current query. A tap in either list goes to
 * openSize, which picks the target screen and extras from the photo-source extra. Custom sizes
 * come back from a dialog as a fragment result; they are stored, the catalog is reloaded and the
 * new entry is scrolled into view.
 */
package com.belnofen.my_ai.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OneShotPreDrawListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belnofen.my_ai.EnhanceApplication;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.SizeListAdapter;
import com.belnofen.my_ai.dialog.CustomSizeDialog;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.model.SizeCatalog;
import com.belnofen.my_ai.sqlite.CustomDao;
import com.belnofen.my_ai.utils.PhotoRenderer;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends AppCompatActivity {
    /**
     * Intent extra holding one of the SOURCE_ values; when absent, the generic title is shown and
     * openSize starts SelectActivity without the album flag.
     */
    public static final String EXTRA_PHOTO_SOURCE = "com.belnofen.my_ai.extra.PHOTO_SOURCE";
    public static final String SOURCE_CAMERA = "camera";
    public static final String SOURCE_ALBUM = "album";
    public static final String SOURCE_RESIZE = "resize";
    /**
     * Index of the custom-size page; it is also the upper bound when clamping a requested or
     * restored category.
     */
    private static final int CUSTOM_CATEGORY = 4;

    /**
     * One size list per category, in page order; reloadCatalog replaces its contents in place.
     */
    private final List<List<Resource>> catalog = new ArrayList<>();
    private final List<SizePage> pages = new ArrayList<>();
    /**
     * Each page inflates the same layout, so its list gets one of these ids to keep the five lists
     * from sharing an id.
     */
    private final int[] pageIds = {
            R.id.size_common_results,
            R.id.size_student_results,
            R.id.size_exam_results,
            R.id.size_visa_results,
            R.id.size_custom_results
    };

    private TabLayout tabs;
    private ViewPager pager;
    private EditText search;
    private RecyclerView results;
    private TextView searchEmpty;
    private View clearSearch;
    private SizeListAdapter searchAdapter;
    private String photoSource;
    /**
     * Never null; an empty or whitespace-only query means the tabs are shown instead of search
     * results.
     */
    private String query = "";
    /**
     * Blocks a second launch from quick repeated taps until onResume clears it.
     */
    private boolean openingSize;

    public static Intent forPhotoSource(Context context, @NonNull String source) {
        return new Intent(context, ListActivity.class).putExtra(EXTRA_PHOTO_SOURCE, source);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        ((EnhanceApplication) getApplication()).activities.add(this);
        configureSystemBars();
        photoSource = getIntent().getStringExtra(EXTRA_PHOTO_SOURCE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(photoSource == null ? R.string.size_editorial_title : R.string.size_editorial_choose_title);
        toolbar.setNavigationOnClickListener(v -> finish());

        tabs = findViewById(R.id.tablayout);
        pager = findViewById(R.id.viewpager);
        search = findViewById(R.id.et_search);
        results = findViewById(R.id.size_search_results);
        searchEmpty = findViewById(R.id.size_search_empty);
        clearSearch = findViewById(R.id.size_search_clear);

        // Pages must exist before the pager adapter below is set, because instantiateItem only
        // hands out these prebuilt views.
        for (int i = 0; i < pageIds.length; i++) {
            pages.add(new SizePage(i));
        }
        searchAdapter = new SizeListAdapter(this::openSize);
        results.setLayoutManager(new LinearLayoutManager(this));
        results.setAdapter(searchAdapter);

        final String[] titles = getResources().getStringArray(R.array.size_editorial_categories);
        final String[] tabLabels = getResources().getStringArray(R.array.size_editorial_category_labels);
        // Pages are never rebuilt; destroyItem only detaches a page's root view, and
        // instantiateItem attaches the same view again.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View view = pages.get(position).root;
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        tabs.setTabRippleColor(null);
        // setupWithViewPager creates one tab per page from getPageTitle; the loop then shows the
        // shorter tabLabels text and keeps the full title as the content description, so both
        // arrays need an entry for every page.
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab == null) continue;
            tab.setCustomView(R.layout.item_size_editorial_tab);
            ((TextView) tab.getCustomView()).setText(tabLabels[i]);
            tab.setContentDescription(titles[i]);
            tab.view.setDefaultFocusHighlightEnabled(false);
        }
        // Tab fitting only reruns when the width changes, and is posted so it measures after the
        // current layout pass.
        tabs.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) {
                v.post(this::fitCategoryTabs);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSearch();
            }
        });

        // A fresh launch takes the category from the "title" extra, a restore from saved state;
        // the clamp maps, for example, 7 to 4 and -1 to 0.
        int category = savedInstanceState == null
                ? initialCategory(getIntent().getStringExtra("title"))
                : savedInstanceState.getInt("size_category", 0);
        pager.setCurrentItem(Math.max(0, Math.min(CUSTOM_CATEGORY, category)), false);
        // The query is restored before the watcher is attached, and setText below then fires the
        // watcher so updateSearch runs with it.
        query = savedInstanceState != null ? savedInstanceState.getString("size_query", "") : "";
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();
                updateSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        search.setText(query);
        // Results already update on every keystroke, so the search action only dismisses the
        // keyboard.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard();
                return true;
            }
            return false;
        });
        clearSearch.setOnClickListener(v -> search.setText(""));

        // Receives the dialog's bundle under this key; the listener is tied to this activity's
        // lifecycle.
        getSupportFragmentManager().setFragmentResultListener(
                "custom_size_result", this, (key, bundle) -> saveCustomSize(bundle));
        findViewById(R.id.add_certificate).setOnClickListener(v -> showCustomSizeDialog());
        reloadCatalog();
    }

    /**
     * Maps the four known title values to page indexes; any other or null title opens page 0.
     */
    private int initialCategory(String title) {
        if ("学生证件".equals(title)) return 1;
        if ("考试证件".equals(title)) return 2;
        if ("签证证件".equals(title)) return 3;
        if ("自定义".equals(title)) return CUSTOM_CATEGORY;
        return 0;
    }

    // Switches the tabs to auto mode when the widest label does not fit an equal share of the width.
    private void fitCategoryTabs() {
        int count = tabs.getTabCount();
        // Width left for the tabs once padding is removed; the method does nothing before layout
        // or without tabs.
        int available = tabs.getWidth() - tabs.getPaddingLeft() - tabs.getPaddingRight();
        if (available <= 0 || count == 0) return;
        int required = 0;
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            TextView label = (TextView) tab.getCustomView();
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
            // Each label needs its measured text width plus its compound padding and margins, and
            // never less than the tab's minimum width.
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(label.getText(), label.getPaint()));
            required = Math.max(required, Math.max(textWidth + label.getCompoundPaddingLeft()
                    + label.getCompoundPaddingRight() + margins.leftMargin + margins.rightMargin, tab.view.getMinimumWidth()));
        }
        // Example: 1000 px available over 5 tabs leaves 200 px each, so a widest label needing 230
        // px selects MODE_AUTO, while one needing 180 px keeps MODE_FIXED.
        int targetMode = available / count < required ? TabLayout.MODE_AUTO : TabLayout.MODE_FIXED;
        // Returning when the mode is unchanged avoids a relayout that would fire the width
        // listener again.
        if (tabs.getTabMode() == targetMode) return;
        tabs.setTabMode(targetMode);
        tabs.setHorizontalScrollBarEnabled(targetMode == TabLayout.MODE_AUTO);
        // After the next layout, scrolls the strip so the current page's tab is in view.
        OneShotPreDrawListener.add(tabs, () -> tabs.setScrollPosition(pager.getCurrentItem(), 0f, true));
    }

    private void configureSystemBars() {
        // Clears the translucent-status flag so the colours set below take effect; the light flags
        // give dark bar icons on that colour.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int color = getResources().getColor(R.color.editorial_paper, getTheme());
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openingSize = false;
        if (searchAdapter != null) {
            // Reloads on every resume so sizes changed by other screens show up; the null check
            // skips the call if onCreate has not set up the views.
            reloadCatalog();
        }
    }

    private void reloadCatalog() {
        catalog.clear();
        catalog.addAll(SizeCatalog.loadCategories(this));
        for (int i = 0; i < pages.size(); i++) {
            // Page i shows category i, so loadCategories must return at least as many lists as
            // there are pages or get throws.
            pages.get(i).update(catalog.get(i));
        }
        updateSearch();
    }

    private void updateSearch() {
        if (searchAdapter == null) return;
        // A whitespace-only query counts as not searching, yet it still shows the clear button
        // because that check uses the raw text.
        boolean searching = !query.trim().isEmpty();
        tabs.setVisibility(searching ? View.GONE : View.VISIBLE);
        pager.setVisibility(searching ? View.GONE : View.VISIBLE);
        results.setVisibility(searching ? View.VISIBLE : View.GONE);
        clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        // Matches come from the distinct union of all categories, not just the current page.
        List<Resource> matches = SizeCatalog.search(SizeCatalog.allDistinct(catalog), query);
        searchAdapter.submitList(matches);
        searchEmpty.setVisibility(searching && matches.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openSize(@NonNull Resource resource) {
        if (openingSize) return;
        // Unsupported sizes get a toast and leave openingSize false, so another size can still be
        // picked.
        if (!PhotoRenderer.supports(resource.getW(), resource.getH())) {
            Toast.makeText(this, R.string.editor_invalid_size, Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard();
        boolean resize = SOURCE_RESIZE.equals(photoSource);
        // The camera source opens CustomActivity; any other source, or none, opens SelectActivity.
        Intent intent = new Intent(this,
                SOURCE_CAMERA.equals(photoSource) ? CustomActivity.class : SelectActivity.class);
        intent.putExtra("name", SizeCatalog.displayTitle(resource));
        intent.putExtra("width", resource.getW());
        intent.putExtra("height", resource.getH());
        // Negative wash values are sent as 0.
        intent.putExtra("WashX", Math.max(0, resource.getWash_w()));
        intent.putExtra("WashY", Math.max(0, resource.getWash_y()));
        intent.putExtra("coordinate", resize ? PhotoEditorModel.MODE_RESIZE : PhotoEditorModel.MODE_FULL);
        // Resize and album sources both ask the next screen to open the album.
        if (resize || SOURCE_ALBUM.equals(photoSource)) {
            intent.putExtra("com.belnofen.my_ai.extra.OPEN_ALBUM", true);
        }
        // Set only once every check has passed, just before the launch.
        openingSize = true;
        startActivity(intent);
    }

    private void showCustomSizeDialog() {
        // showNow commits at once, so a second tap finds the tag and does not open a second
        // dialog.
        if (getSupportFragmentManager().findFragmentByTag("custom_size_dialog") != null) return;
        hideKeyboard();
        new CustomSizeDialog().showNow(getSupportFragmentManager(), "custom_size_dialog");
    }

    private void saveCustomSize(@NonNull Bundle size) {
        // The suffix marks the entry as custom, and the same title is used below to find the saved
        // row.
        String title = size.getString("name") + "（自定义）";
        int width = size.getInt("width");
        int height = size.getInt("height");
        // Stores the size, then reloads so the custom page and the search results include it.
        new CustomDao(this).inserData(new Resource(title, width, height, 0, 0));
        reloadCatalog();
        List<Resource> customSizes = catalog.get(CUSTOM_CATEGORY);
        // The first custom entry matching title, width and height is treated as the new one; if
        // none matches, the save is reported as failed.
        for (int i = 0; i < customSizes.size(); i++) {
            Resource resource = customSizes.get(i);
            if (title.equals(resource.getTitle()) && width == resource.getW() && height == resource.getH()) {
                // Clearing the query hides the search results so the pager and the new row are
                // visible.
                search.setText("");
                pager.setCurrentItem(CUSTOM_CATEGORY, false);
                pages.get(CUSTOM_CATEGORY).list.scrollToPosition(i);
                return;
            }
        }
        Toast.makeText(this, R.string.size_editorial_save_failed, Toast.LENGTH_LONG).show();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the search field's window token, since that field is the one holding focus and the
        // keyboard.
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
    }

    @Override
    public void onBackPressed() {
        // With any query text, Back clears the search instead of closing the screen.
        if (!query.isEmpty()) {
            search.setText("");
            hideKeyboard();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate to restore the page and the query.
        outState.putInt("size_category", pager.getCurrentItem());
        outState.putString("size_query", query);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ((EnhanceApplication) getApplication()).activities.remove(this);
        super.onDestroy();
    }

    /**
     * One tab's page, built once in onCreate and kept for the activity's lifetime.
     */
    private final class SizePage {
        final View root;
        final RecyclerView list;
        final SizeListAdapter adapter;
        final TextView empty;

        SizePage(int index) {
            // Inflated with the pager as parent only for layout params; the pager adapter attaches
            // it.
            root = LayoutInflater.from(ListActivity.this).inflate(R.layout.size_editorial_page, pager, false);
            list = root.findViewById(R.id.size_page_list);
            list.setId(pageIds[index]);
            list.setLayoutManager(new LinearLayoutManager(ListActivity.this));
            adapter = new SizeListAdapter(resource -> openSize(resource));
            list.setAdapter(adapter);
            empty = root.findViewById(R.id.size_page_empty);
            // The custom page gets its own empty-state text; the other four share one.
            empty.setText(index == CUSTOM_CATEGORY
                    ? R.string.size_editorial_empty_custom
                    : R.string.size_editorial_empty_category);
        }

        void update(@NonNull List<Resource> sizes) {
            adapter.submitList(sizes);
            // The empty-state text is shown only when the category has no sizes.
            empty.setVisibility(sizes.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
