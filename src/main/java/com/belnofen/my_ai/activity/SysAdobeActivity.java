/*
 * Shows the about screen with a toolbar whose back arrow closes it. Each of its three text views
 * opens SysWebActivity, passing a title and a page address in the extras "title" and "url".
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;

public class SysAdobeActivity extends AppCompatActivity {
	private TextView open;
	private TextView software;
	private TextView app_icp_2022000219_2a;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_adobe);
		
		// 设置沉浸式状态栏
		ImmersionBar.with(this)
			.fitsSystemWindows(true)
			.statusBarColor(R.color.appbarColor)
			.navigationBarColor(R.color.backgroundColor)
			.autoDarkModeEnable(true)
			.navigationBarDarkIcon(true)
			.init();
		

		
		// 设置 Toolbar
		androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("关于软件");
		setSupportActionBar(toolbar);
		// The navigation click set below calls onBackPressed, so the arrow closes this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// 设置返回按钮点击事件
		toolbar.setNavigationOnClickListener(v -> onBackPressed());
		

		
		open = findViewById(R.id.open);
		software = findViewById(R.id.software);
		app_icp_2022000219_2a = findViewById(R.id.app_icp_2022000219_2a);
		
		// The web screen is started without finishing this one, so going back returns here.
		open.setOnClickListener(v -> {
			Log.d("open", "open");
			Intent intent = new Intent(getApplicationContext(), SysWebActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "开源使用");
			bundle.putString("url", "http://docs.example/open.html");
			intent.putExtras(bundle);
			startActivity(intent);
		});
		
		software.setOnClickListener(v -> {
			Log.d("Software", "Software");
			Intent intent = new Intent(getApplicationContext(), SysWebActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "软件说明");
			bundle.putString("url", "http://docs.example/software.html");
			intent.putExtras(bundle);
			startActivity(intent);
		});
		
		// Uses the same pattern as the two listeners above, with its own title and address.
		app_icp_2022000219_2a.setOnClickListener(v -> {
			Log.d("app_icp_2022000219_2a", "app_icp_2022000219_2a");
			Intent intent = new Intent(getApplicationContext(), SysWebActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "备案信息");
			bundle.putString("url", "http://beian.miit.gov.cn/");
			intent.putExtras(bundle);
			startActivity(intent);
		});
		

	}
}
