/*
 * Builds the home screen as a five-column grid of tool entries, a vertical list of common photo
 * sizes, a search bar and category cards, and each of these starts another activity. onCreateView
 * inflates the layout and hands the grid to setupFunctionsRecyclerView, which gets its entries
 * from createFunctionsList and sends each tap, keyed by FunctionType, to handleFunctionClick. The
 * size list's adapter is kept in a field so that refreshResources can reload it from SizeCatalog
 * at any later time. Tapping a size goes to openSize, which checks the dimensions with
 * PhotoRenderer before it opens SelectActivity.
 */
package com.belnofen.my_ai.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.ImagePuzzleActivity;
import com.belnofen.my_ai.activity.ImageResolutionActivity;
import com.belnofen.my_ai.activity.SysBackgroundReplaceActivity;
import com.belnofen.my_ai.activity.SysBaiduEnhanceActivity;
import com.belnofen.my_ai.activity.SysBlackAndWhiteActivity;
import com.belnofen.my_ai.activity.SysClothingAddActivity;
import com.belnofen.my_ai.activity.SysColorPickerActivity;
import com.belnofen.my_ai.activity.SysDocAnalysisActivity;
import com.belnofen.my_ai.activity.SysFilterActivity;
import com.belnofen.my_ai.activity.SysImageFormatActivity;
import com.belnofen.my_ai.activity.SysImageToPdfActivity;
import com.belnofen.my_ai.activity.SysImageWatermarkActivity;
import com.belnofen.my_ai.activity.SysQualityEnhanceActivity;
import com.belnofen.my_ai.activity.SysSizeUpdateActivity;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.belnofen.my_ai.adapter.HomeFunctionAdapter;
import com.belnofen.my_ai.adapter.HomeHotSizeAdapter;
import com.belnofen.my_ai.decoration.GridSpacingItemDecoration;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.model.HomeFunction;
import com.belnofen.my_ai.model.SizeCatalog;
import com.belnofen.my_ai.preview.ListActivity;
import com.belnofen.my_ai.preview.PhotoEditorModel;
import com.belnofen.my_ai.preview.SelectActivity;
import com.belnofen.my_ai.utils.PhotoRenderer;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /** What the hosting activity does for the home's photo entries. */
    public interface HostActions {
        void onHomeCameraRequested();

        void onHomeAlbumRequested();
    }

    /**
     * Kept as a field rather than a local so that refreshResources can refill the list after
     * onCreateView has returned. It is null until the view is created, and refreshResources checks
     * for that.
     */
    private HomeHotSizeAdapter hotSizeAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would give the view a parent before the fragment manager
        // adds it.
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        
        LinearLayout h_so = root.findViewById(R.id.home_so);
        RecyclerView functionsRecyclerView = root.findViewById(R.id.functions_recycler_view);
        CardView p1 = root.findViewById(R.id.papers1);
        CardView p2 = root.findViewById(R.id.papers2);
        CardView p3 = root.findViewById(R.id.papers3);
        CardView p4 = root.findViewById(R.id.papers4);
        CardView custom_card = root.findViewById(R.id.custom_card);

        // 初始化功能列表
        setupFunctionsRecyclerView(functionsRecyclerView);

        // 热门尺寸：常用证件尺寸，点击直接进入该尺寸的拍摄页
        RecyclerView hotSizes = root.findViewById(R.id.home_hot_sizes);
        // The sizes are shown one per row in a vertical list.
        hotSizes.setLayoutManager(new LinearLayoutManager(getContext()));
        hotSizeAdapter = new HomeHotSizeAdapter();
        // A tap hands the clicked Resource straight to openSize, so any checks on the size happen
        // there.
        hotSizeAdapter.setOnItemClickListener(this::openSize);
        hotSizes.setAdapter(hotSizeAdapter);
        // This fills the list right away. The adapter was assigned just above and the fragment has
        // a context during onCreateView, so the guard in refreshResources lets this first load
        // through.
        refreshResources();

        // 搜索点击事件
        h_so.setOnClickListener((v)->{
            Intent intent = new Intent();
            // The search bar opens the same ListActivity as the cards below. The only thing that
            // tells them apart is the title extra.
            intent.setClass(getContext(), ListActivity.class);
            intent.putExtra("title","首页搜索");
            startActivity(intent);
        });

        // 其他卡片点击事件
        Intent lisIntent = new Intent();
        // The four category cards share this one Intent. Each listener overwrites the title extra
        // just before starting it, so only the value put last is sent. For example, tapping p2
        // after p1 sends the student title, not the common-documents one.
        lisIntent.setClass(getContext(), ListActivity.class);
        p1.setOnClickListener(v -> {
            Log.d("TAG", "onClick: >>> 常用证件");
            lisIntent.putExtra("title","常用证件");
            startActivity(lisIntent);
        });
        p2.setOnClickListener(v -> {
            Log.d("TAG", "onClick: >>> 学生证件");
            lisIntent.putExtra("title","学生证件");
            startActivity(lisIntent);
        });
        p3.setOnClickListener(v -> {
            Log.d("TAG", "onClick: >>> 考试证件");
            lisIntent.putExtra("title","考试证件");
            startActivity(lisIntent);
        });
        p4.setOnClickListener(v -> {
            Log.d("TAG", "onClick: >>> 签证证件");
            lisIntent.putExtra("title","签证证件");
            startActivity(lisIntent);
        });
        custom_card.setOnClickListener(v -> {
            Log.d("TAG", "onClick: >>> 自定义");
            // The custom card builds a fresh Intent instead of reusing lisIntent. The result has
            // the same shape: ListActivity with a single title extra.
            Intent customIntent = new Intent(getContext(), ListActivity.class);
            customIntent.putExtra("title", "自定义");
            startActivity(customIntent);
        });

        return root;
    }

    /**
     * Wires up the tool grid: the entries come from createFunctionsList, they are laid out in five
     * vertical columns with dp_4 spacing, and taps are routed by type to handleFunctionClick.
     */
    private void setupFunctionsRecyclerView(RecyclerView recyclerView) {
        // 创建功能列表
        List<HomeFunction> functions = createFunctionsList();

        // 创建适配器
        HomeFunctionAdapter adapter = new HomeFunctionAdapter(functions);
        
        // 创建布局管理器，设置为5列
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5, RecyclerView.VERTICAL, false);
        
        // 设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        
        // 添加间距装饰器
        int spacing = getResources().getDimensionPixelSize(R.dimen.dp_4);
        // The decoration is given the same column count, 5, as the GridLayoutManager above.
        // Changing the span count in one place means changing it in the other too.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(5, spacing, false));
        
        // 设置适配器
        recyclerView.setAdapter(adapter);
        
        // 设置点击监听
        adapter.setOnFunctionClickListener(this::handleFunctionClick);
    }

    /**
     * 创建功能列表
     */
    private List<HomeFunction> createFunctionsList() {
        // Fifteen entries are added here, and at five per row they fill three grid rows. The order
        // of the add calls below is the order the adapter receives them in.
        List<HomeFunction> functions = new ArrayList<>();

        // Each entry carries an icon, a string resource id, its display text and a FunctionType.
        // handleFunctionClick switches only on the type.
        functions.add(new HomeFunction(
                R.drawable.ic_landscape_fill,
                R.string.replace_background,
                getString(R.string.replace_background),
                HomeFunction.FunctionType.BACKGROUND
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_ruler_line,
                R.string.update_size,
                getString(R.string.update_size),
                HomeFunction.FunctionType.SIZE
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_shirt_line,
                R.string.add_clothing,
                getString(R.string.add_clothing),
                HomeFunction.FunctionType.CLOTHING
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_font_size,
                R.string.quality,
                getString(R.string.quality),
                HomeFunction.FunctionType.QUALITY
        ));

        functions.add(new HomeFunction(
                R.drawable.contrast_line,
                R.string.image_black_white,
                getString(R.string.image_black_white),
                HomeFunction.FunctionType.BLACK_WHITE
        ));

        functions.add(new HomeFunction(
                R.drawable.drop_line,
                R.string.add_watermark,
                getString(R.string.add_watermark),
                HomeFunction.FunctionType.WATERMARK
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_switch,
                R.string.format_convert,
                getString(R.string.format_convert),
                HomeFunction.FunctionType.FORMAT_CONVERT
        ));

        // Unlike the other entries, this label is a literal rather than getString(R.string.ocr).
        // It is the same text that the OCR case in handleFunctionClick sends to the web page as
        // its title.
        functions.add(new HomeFunction(
                R.drawable.ic_file_line,
                R.string.ocr,
                "文档扫描",
                HomeFunction.FunctionType.OCR
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_folder,
                R.string.image_to_pdf,
                getString(R.string.image_to_pdf),
                HomeFunction.FunctionType.IMAGE_TO_PDF
        ));

        functions.add(new HomeFunction(
                R.drawable.palette_line,
                R.string.color_picker,
                getString(R.string.color_picker),
                HomeFunction.FunctionType.COLOR_PICK
        ));

        // This uses the same contrast_line icon as the black-and-white entry, so only the label
        // and the type tell the two apart.
        functions.add(new HomeFunction(
                R.drawable.contrast_line,
                R.string.filter_effect,
                getString(R.string.filter_effect),
                HomeFunction.FunctionType.FILTER
        ));

        functions.add(new HomeFunction(
                R.drawable.ic_document,
                R.string.doc_recognition,
                getString(R.string.doc_recognition),
                HomeFunction.FunctionType.DOC_ANALYSIS
        ));

        // 百度智能高清
        functions.add(new HomeFunction(
                R.drawable.ic_image_enhance,
                R.string.image_clarity,
                getString(R.string.image_clarity),
                HomeFunction.FunctionType.BAIDU_ENHANCE
        ));

        // 拼图功能
        functions.add(new HomeFunction(
                R.drawable.ic_puzzle,
                R.string.image_puzzle,
                getString(R.string.image_puzzle),
                HomeFunction.FunctionType.PUZZLE
        ));

        // 修改分辨率
        functions.add(new HomeFunction(
                R.drawable.ic_resolution,
                R.string.modify_resolution,
                getString(R.string.modify_resolution),
                HomeFunction.FunctionType.RESOLUTION
        ));

        return functions;
    }

    /**
     * 处理功能点击事件
     */
    private void handleFunctionClick(HomeFunction.FunctionType functionType) {
        // Each case maps one FunctionType to one activity and starts it at once. The switch has no
        // default, so a type without a case starts nothing.
        Intent intent = null;
        switch (functionType) {
            case BACKGROUND:
                intent = new Intent(getContext(), SysBackgroundReplaceActivity.class);
                startActivity(intent);
                break;
            case SIZE:
                intent = new Intent(getContext(), SysSizeUpdateActivity.class);
                startActivity(intent);
                break;
            case CLOTHING:
                intent = new Intent(getContext(), SysClothingAddActivity.class);
                startActivity(intent);
                break;
            case QUALITY:
                intent = new Intent(getContext(), SysQualityEnhanceActivity.class);
                startActivity(intent);
                break;
            case BLACK_WHITE:
                intent = new Intent(getContext(), SysBlackAndWhiteActivity.class);
                startActivity(intent);
                break;
            case WATERMARK:
                intent = new Intent(getContext(), SysImageWatermarkActivity.class);
                startActivity(intent);
                break;
            case FORMAT_CONVERT:
                intent = new Intent(getContext(), SysImageFormatActivity.class);
                startActivity(intent);
                break;
            case OCR:
                // 跳转到 Web 页面，加载 assets/html/index.html
                intent = new Intent(getContext(), SysWebActivity.class);
                // OCR is the only case that sends extras. It packs a title and a URL that points
                // inside the app's assets into a Bundle for SysWebActivity.
                Bundle ocrBundle = new Bundle();
                ocrBundle.putString("title", "文档扫描");
                ocrBundle.putString("url", "file:///android_asset/html/index.html");
                intent.putExtras(ocrBundle);
                startActivity(intent);
                break;
            case IMAGE_TO_PDF:
                intent = new Intent(getContext(), SysImageToPdfActivity.class);
                startActivity(intent);
                break;
            case COLOR_PICK:
                intent = new Intent(getContext(), SysColorPickerActivity.class);
                startActivity(intent);
                break;
            case FILTER:
                intent = new Intent(getContext(), SysFilterActivity.class);
                startActivity(intent);
                break;
            case DOC_ANALYSIS:
                intent = new Intent(getContext(), SysDocAnalysisActivity.class);
                startActivity(intent);
                break;
            case BAIDU_ENHANCE:
                intent = new Intent(getContext(), SysBaiduEnhanceActivity.class);
                startActivity(intent);
                break;
            case PUZZLE:
                intent = new Intent(getContext(), ImagePuzzleActivity.class);
                startActivity(intent);
                break;
            case RESOLUTION:
                intent = new Intent(getContext(), ImageResolutionActivity.class);
                startActivity(intent);
                break;
        }
    }

    /** Reloads the common sizes, e.g. after the size sync replaced them. */
    public void refreshResources() {
        // Returns without doing anything before onCreateView has created the adapter, or while the
        // fragment has no context. The requireContext call below would throw without this check.
        if (hotSizeAdapter == null || getContext() == null) return;
        // Only the first category from loadCategories is shown as the common sizes. The call
        // expects at least one category, because get(0) throws IndexOutOfBoundsException on an
        // empty list.
        hotSizeAdapter.setList(SizeCatalog.loadCategories(requireContext()).get(0));
    }

    /** Opens the size as ListActivity does for a list opened without a photo source. */
    private void openSize(Resource resource) {
        // A size that PhotoRenderer does not support stops here. The user gets a long toast and
        // nothing is opened.
        if (!PhotoRenderer.supports(resource.getW(), resource.getH())) {
            Toast.makeText(getContext(), R.string.editor_invalid_size, Toast.LENGTH_LONG).show();
            return;
        }
        // SelectActivity receives the size's display title, its width and height, two wash offsets
        // and an editor mode.
        Intent intent = new Intent(getContext(), SelectActivity.class);
        intent.putExtra("name", SizeCatalog.displayTitle(resource));
        intent.putExtra("width", resource.getW());
        intent.putExtra("height", resource.getH());
        // Negative wash values are clamped to 0 before they are sent, so -1 arrives as 0 and 12
        // arrives unchanged. WashX takes getWash_w and WashY takes getWash_y.
        intent.putExtra("WashX", Math.max(0, resource.getWash_w()));
        intent.putExtra("WashY", Math.max(0, resource.getWash_y()));
        // coordinate carries the editor mode constant MODE_FULL from PhotoEditorModel.
        intent.putExtra("coordinate", PhotoEditorModel.MODE_FULL);
        startActivity(intent);
    }

    /**
     * This only calls through to the superclass. The context is not kept.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

}
