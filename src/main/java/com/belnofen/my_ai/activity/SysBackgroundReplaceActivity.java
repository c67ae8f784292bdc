/*
 * Lets the user pick an image, reads its pixel size without loading its pixels, and hands the file
 * path and size to ApplyActivity before closing itself. Tapping the select view starts the picker.
 * onActivityResult accepts only an OK result carrying data for REQ_CD_IMAGE. openApplyActivity
 * then converts the URI to a path, checks the size and launches the editor.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.preview.ApplyActivity;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;

import java.util.Objects;

/*
 * 背景替换activity
 */
public class SysBackgroundReplaceActivity extends AppCompatActivity {
	
	private static final String TAG = "BackgroundReplace";
	
	private Bitmap bitmap;
	
	private LinearLayout selectImage;
	private ImageView imageView;
	
	/**
	 * Used both to start the picker and to match its result in onActivityResult.
	 */
	public final int REQ_CD_IMAGE = 101;
	
	/**
	 * Reused for every pick below API 33; its data and type are set just before launch.
	 */
	private Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_background_replace);
		
		// 设置沉浸式状态栏
		ImmersionBar.with(this)
			.fitsSystemWindows(true)
			.statusBarColor(R.color.appbarColor)
			.navigationBarColor(R.color.backgroundColor)
			.autoDarkModeEnable(true)
			.navigationBarDarkIcon(true)
			.init();
		
		
		// 设置工具栏
		androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("替换背景");
		setSupportActionBar(toolbar);
		// requireNonNull throws at once if no action bar was installed, instead of failing on a
		// later call.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// 设置导航点击事件
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		
		// 初始化控件
		initialize();
		
		// 设置点击事件
		setOnClickListener();
	}
	
	/*
	 * 初始化控件
	 */
	private void initialize() {
		selectImage = findViewById(R.id.BackgroundSelectImage);
		imageView = findViewById(R.id.BackgroundImageView);
	}

	
	/*
	 * 设置点击事件
	 */
	public void setOnClickListener() {
		//	选择图片
		selectImage.setOnClickListener(v -> {
			// API 33 and above opens the system photo picker with no permission check; older
			// versions launch only when photoPermissions returns true, so a failed check leaves
			// the tap without effect.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				Log.i(TAG, "API版本 >>> 33以上");
				Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
				startActivityForResult(intent, REQ_CD_IMAGE);
			}else {
				Log.i(TAG, "API版本 >>> 33以下");
				if (JurisdictionUtils.photoPermissions(this)){
					pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(pickIntent, REQ_CD_IMAGE);
				}
			}
		});
		
	}
	
	/*
	 * 接收选择图片结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, results without data and other request codes are all ignored, leaving
		// this screen as it is.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (requestCode == REQ_CD_IMAGE) {
					openApplyActivity(data);
				}
			}
		}
	}
	
	/*
	 * 打开载入页面
	 */
	private void openApplyActivity(Intent data) {
		// 选择图片URI
		Uri selectedImage = data.getData();
		// 转换图片URI为真正地址
		String imagePath = FileUtil.convertUriToFilePath(getApplicationContext(), selectedImage);
		// The path is null when the URI cannot be converted; the bounds check below then stops.
		Log.i(TAG, "实际地址: " + imagePath);
		// 打开载入页面
		Intent intent = new Intent(this, ApplyActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("bitmap", imagePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only decode fills outWidth and outHeight without loading any pixels.
		options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // 设置采样率
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
		int width = options.outWidth;
		int height = options.outHeight;
		Log.i(TAG, "获取图片的宽度 " + width);
		Log.i(TAG, "获取图片的高度 " + height);
		// Without a readable image the editor gets nothing to show, so this screen stays open.
		if (width <= 0 || height <= 0) {
			Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Reached only with positive sizes, so the editor always receives a usable width and
		// height along with the path.
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		
		// This screen always sends 0 for this key.
		bundle.putInt("coordinate", 0);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so leaving the editor does not return
		// here; it runs only after a valid size was found.
		finish();
	}

}
