/*
 * Picks an output size from catalog categories or a free-text search, or adds a custom size, in a
 * bottom sheet fragment. Tab changes and every search keystroke call updateResults, which swaps
 * the list contents; a non-blank query searches all distinct sizes and hides the tabs. A picked
 * size must pass PhotoRenderer.supports, and is then posted to the parent fragment manager as a
 * Bundle under RESULT_KEY, which selectedSize turns back into a Resource. Custom sizes arrive from
 * CustomSizeDialog as a child fragment result, are stored through CustomDao and read back before
 * being picked. The selected tab index is kept in instance state.
 */
package com.belnofen.my_ai.preview;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.SizeListAdapter;
import com.belnofen.my_ai.dialog.CustomSizeDialog;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.model.SizeCatalog;
import com.belnofen.my_ai.sqlite.CustomDao;
import com.belnofen.my_ai.utils.PhotoRenderer;

import java.util.List;

public final class ResizeSizePicker extends BottomSheetDialogFragment {
    static final String TAG = "resize_size_picker";
    static final String RESULT_KEY = "resize_size_result";
    /**
     * NAME, WIDTH and HEIGHT are also the keys read from the custom size dialog's result; the wash
     * keys travel only in this sheet's own result.
     */
    private static final String NAME = "name";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String WASH_WIDTH = "wash_width";
    private static final String WASH_HEIGHT = "wash_height";
    /**
     * Instance-state key for the selected tab only.
     */
    private static final String CATEGORY = "category";

    private EditText search;
    private View clearSearch;
    private TabLayout tabs;
    private RecyclerView list;
    private TextView empty;
    private SizeListAdapter adapter;
    /**
     * Size lists indexed by tab position; category selects which one is shown when not searching.
     */
    private List<List<Resource>> categories;
    private List<Resource> allSizes;
    private int category;

    /**
     * Reverses pickSize's Bundle; a missing int key reads back as 0.
     */
    static Resource selectedSize(Bundle result) {
        return new Resource(result.getString(NAME), result.getInt(WIDTH),
                result.getInt(HEIGHT), result.getInt(WASH_WIDTH),
                result.getInt(WASH_HEIGHT));
    }

    @Override public int getTheme() { return R.style.HomeEditorialBottomSheet; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // Resizing keeps the list visible above the keyboard, and the keyboard stays hidden
            // when the sheet opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // Caps the sheet at 86% of screen height and opens it fully expanded.
        behavior.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * 0.86f));
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        return dialog;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resize_size_picker, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        categories = SizeCatalog.loadCategories(requireContext());
        // Search runs over this combined list, so a size found in several categories appears once.
        allSizes = SizeCatalog.allDistinct(categories);
        category = savedInstanceState == null ? 0
                : savedInstanceState.getInt(CATEGORY);
        // Clamps a restored tab index into range, e.g. a saved 7 with five categories becomes 4.
        category = Math.max(0, Math.min(categories.size() - 1, category));

        search = view.findViewById(R.id.et_search);
        clearSearch = view.findViewById(R.id.size_search_clear);
        tabs = view.findViewById(R.id.resize_size_categories);
        list = view.findViewById(R.id.size_page_list);
        empty = view.findViewById(R.id.size_page_empty);

        adapter = new SizeListAdapter(this::pickSize);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);
        String[] labels = getResources().getStringArray(R.array.size_editorial_category_labels);
        String[] descriptions = getResources().getStringArray(R.array.size_editorial_categories);
        // Tabs are added before the listener is attached, so the initial selection fires nothing;
        // the explicit updateResults call at the end fills the list once. The descriptions array
        // must be at least as long as the labels array.
        for (int index = 0; index < labels.length; index++) {
            tabs.addTab(tabs.newTab().setText(labels[index])
                            .setContentDescription(descriptions[index]),
                    index == category);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                category = tab.getPosition();
                updateResults();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count,
                                                    int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before,
                                                int count) { updateResults(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Results already update on each keystroke, so the search action only hides the keyboard.
        search.setOnEditorActionListener((v, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            hideKeyboard();
            return true;
        });
        clearSearch.setOnClickListener(v -> search.setText(""));
        // Bound to the view lifecycle, so the listener goes away with the view.
        getChildFragmentManager().setFragmentResultListener("custom_size_result",
                getViewLifecycleOwner(), (key, result) -> saveAndPickCustomSize(result));
        view.findViewById(R.id.add_certificate).setOnClickListener(v -> {
            hideKeyboard();
            // The tag check stops a double tap from stacking two dialogs; showNow adds the dialog
            // at once, so the next lookup finds it.
            if (getChildFragmentManager().findFragmentByTag("custom_size_dialog") == null) {
                new CustomSizeDialog().showNow(getChildFragmentManager(), "custom_size_dialog");
            }
        });
        updateResults();
    }

    private void updateResults() {
        String query = search.getText().toString();
        // Searching depends on the trimmed text, but the clear button shows for any text, spaces
        // included, and the raw text goes to the search.
        boolean searching = !query.trim().isEmpty();
        tabs.setVisibility(searching ? View.GONE : View.VISIBLE);
        clearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        List<Resource> sizes = searching ? SizeCatalog.search(allSizes, query)
                : categories.get(category);
        adapter.submitList(sizes);
        // Jumps back to the top after every tab or query change.
        list.scrollToPosition(0);
        // Category 4 holds the user's custom sizes
        int emptyText = searching ? R.string.size_editorial_empty_search
                : category == SizeCatalog.CUSTOM_CATEGORY
                        ? R.string.size_editorial_empty_custom
                        : R.string.size_editorial_empty_category;
        empty.setText(emptyText);
        // The empty message shows only when the shown list has no items.
        empty.setVisibility(sizes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void saveAndPickCustomSize(Bundle result) {
        // The name gets a fixed suffix and both wash sizes are stored as 0.
        String title = result.getString(NAME) + "（自定义）";
        int width = result.getInt(WIDTH);
        int height = result.getInt(HEIGHT);
        CustomDao dao = new CustomDao(requireContext());
        dao.inserData(new Resource(title, width, height, 0, 0));
        // Reads the stored rows back and picks the first with the same title, width and height, so
        // the picked Resource is the stored copy. If none matches or no rows come back, a toast
        // reports the failure and the sheet stays open.
        List<Resource> saved = dao.getAll();
        if (saved != null) {
            for (Resource resource : saved) {
                if (title.equals(resource.getTitle()) && width == resource.getW()
                        && height == resource.getH()) {
                    pickSize(resource);
                    return;
                }
            }
        }
        android.widget.Toast.makeText(requireContext(), R.string.size_editorial_save_failed,
                android.widget.Toast.LENGTH_LONG).show();
    }

    private void pickSize(Resource resource) {
        // Sizes the renderer rejects get a toast and the sheet stays open; nothing is posted.
        if (!PhotoRenderer.supports(resource.getW(), resource.getH())) {
            android.widget.Toast.makeText(requireContext(), R.string.editor_invalid_size,
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard();
        Bundle bundle = new Bundle();
        bundle.putString(NAME, resource.getTitle());
        bundle.putInt(WIDTH, resource.getW());
        bundle.putInt(HEIGHT, resource.getH());
        bundle.putInt(WASH_WIDTH, resource.getWash_w());
        bundle.putInt(WASH_HEIGHT, resource.getWash_y());
        // Posted on the parent manager, where the caller listens for RESULT_KEY; the sheet then
        // closes.
        getParentFragmentManager().setFragmentResult(RESULT_KEY, bundle);
        dismiss();
    }

    private void hideKeyboard() {
        InputMethodManager input = requireContext().getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Clearing focus also keeps the search box from holding the cursor after the keyboard
        // hides.
        search.clearFocus();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the tab index is saved; the list itself is rebuilt from the catalog in
        // onViewCreated.
        outState.putInt(CATEGORY, category);
        super.onSaveInstanceState(outState);
    }
}
