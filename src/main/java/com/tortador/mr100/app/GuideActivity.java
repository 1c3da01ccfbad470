/*
 * Walks the user through the guide pages in a MyViewPager, inflating one layout for each entry of
 * layoutIds. Page changes arrive in onPageSelected, whether they come from a swipe or from the
 * back and next buttons. That callback keeps currentPage in step, widens the progress frame and
 * updates the next button. Pressing next on the last page, or long-pressing next on any page,
 * stores "setup_type" as true, opens H264Activity and finishes this screen. On start an area
 * selection dialog is shown, and the chosen area is saved through CacheStore.
 */
package com.tortador.mr100.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.util.CacheStore;
import com.tortador.mr100.util.Logger;
import com.tornerio.core.MyViewPager;
import com.tornerio.dialog.AreaSelectionDialog;

/**
 *          使用指南 页面 
 * 主要是页面切换 使用 ViewPager 
 *   实现 OnPageChangeListener 监听页面切换
 */
public class GuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
	
	private LinearLayout backButton; // 返回按钮 
	private LinearLayout nextButton; // 下一步按钮
	private ImageView nextImage1; // 下一步三个ImageView 样式状态
	private ImageView nextImage2 ;
	private ImageView nextImage3 ;
	private ImageView frameProgress; // 进度框
	private TextView nextText; // 下一步文案
	private MyViewPager viewPager; // 可控制是否滑动
	private int currentPage; // 当前页
	/* 其他 */
	private int pageWidth; // 进度框每页宽度
	private int screenWidth; // 设备宽度
	private final int pageStep = 1;
	/**
	 * The slot is position modulo 4, so pages 1 and 5 share slot 1; a slot holds the last page
	 * inflated for that remainder.
	 */
	private RelativeLayout[] pageViews = new RelativeLayout[4]; // 保存最近四个View 以便销毁
	
	/** 布局文件 */
	private int[] layoutIds = new int[] {
		R.layout.layout_guide1,R.layout.layout_guide2,R.layout.layout_guide3,R.layout.layout_guide4,R.layout.layout_guide5,
		R.layout.layout_guide6,R.layout.layout_guide7,R.layout.layout_guide8,R.layout.layout_guide9,R.layout.layout_guide10,
		R.layout.layout_guide11,R.layout.layout_guide13,R.layout.layout_guide12,R.layout.layout_guide14,R.layout.layout_guide15,
		R.layout.layout_guide16,R.layout.layout_guide18,R.layout.layout_guide17,R.layout.layout_guide19,R.layout.layout_guide20,
		R.layout.layout_guide21,R.layout.layout_guide22, R.layout.layout_guide23
	};
	private boolean isLast = false;
	private boolean waitingToNext = false;
	private boolean mIsbigger = false;
	
	DisplayMetrics dm = new DisplayMetrics();
	private boolean[] pageFlags = new boolean[layoutIds.length];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		viewPager = (MyViewPager)findViewById(R.id.viewPager);
		
		/** 获取设备尺寸 */
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth = dm.widthPixels;
		/*计算出 进度在各个页的 宽度*/
		pageWidth = screenWidth / layoutIds.length;
		initView();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		pageViews = null;
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		backButton = (LinearLayout)findViewById(R.id.guide_back);
		nextButton = (LinearLayout)findViewById(R.id.guide_next);
		nextImage1 = (ImageView)findViewById(R.id.guide_next1);
		nextImage2 = (ImageView)findViewById(R.id.guide_next2);
		nextImage3 = (ImageView)findViewById(R.id.guide_next3);
		frameProgress = (ImageView)findViewById(R.id.guide_frame_pro);
		nextText =(TextView)findViewById(R.id.guide_next_text);
		
		/** 返回  */
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back does nothing on the first page or while the next text is hidden;
				// updateNavigation makes that text visible on every page selection.
				if (currentPage == 0 || nextText.getVisibility() != View.VISIBLE ) {
					return;
				}
				currentPage -= 1;  // 滑动到上一页
				viewPager.setCurrentItem(currentPage);
			}
		});
		
		/* 下一步 */
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (nextText.getVisibility() != View.VISIBLE) {
					return;
				}
				currentPage += 1;
				// Moving past the last index (22 for 23 pages) saves the flag and leaves for the
				// main screen.
				if (currentPage > layoutIds.length - 1) {
					//跳转主界面
					CacheStore.setBoolean(getApplicationContext(), "setup_type", true);
					GuideActivity.this.startActivity(new Intent(GuideActivity.this,H264Activity.class));
					GuideActivity.this.finish();
				}
				viewPager.setCurrentItem(currentPage);
			}
		});
		/* 下一步 长按监听 */
		nextButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				CacheStore.setBoolean(getApplicationContext(), "setup_type", true);
				GuideActivity.this.startActivity(new Intent(GuideActivity.this,H264Activity.class));
				GuideActivity.this.finish();
				// Returning true consumes the press, so the click listener does not open the main
				// screen a second time.
				return true;
			}
		});
		
		viewPager.setAdapter(new GuidePagerAdapter());
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage); // 当前页
		// Sets the frame for the first page here rather than relying on a page selection callback.
		updateProgressFrame(0);  // *** 更新进度框  宽度 pageWidth  * ( 位置+1)
		viewPager.setScrollable(true);
		
		/* 显示地域选择对话框 */
		AreaSelectionDialog areaDialog =  new AreaSelectionDialog();
		areaDialog.setMessage(getResources().getString(R.string.area_selection_tips));
		areaDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Translucent_Origin);
		areaDialog.setListener(new AreaSelectionDialog.AreaSelectionListener() {
			@Override
			public void onSelected(int area) { 
				CacheStore.setArea(GuideActivity.this,area);
			}
		});
		areaDialog.show(getSupportFragmentManager(), "fix_type");
	}
	
	/**
	 * Page  加载 管理 适配器
	 *
	 */
	public class GuidePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return layoutIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by their own root view, which is why instantiateItem returns the
			// view itself.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			Logger.debug("test", "destroyItem position:" + position + ";viewsIndex:" + position % 4);
			((ViewPager)container).removeView(pageViews[position % 4]);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			Logger.debug("test", "instantiateItem position:" + position + " ;viewsIndex:" + position % 4);
			// Every call inflates a new view; page views are not reused.
			RelativeLayout pageView = (RelativeLayout)View.inflate(GuideActivity.this, layoutIds[position], null);
			pageViews[position % 4] = pageView;
			((ViewPager)container).addView(pageView, 0);
			return pageView;
		}

	}

	/**
	 * 滑动状态 改变
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	/**
	 * 滚动中
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The only place currentPage follows the pager, so after a swipe the back and next buttons
		// start from the page actually shown.
		currentPage = position;
		updateProgressFrame(currentPage);
		updateNavigation(currentPage);
	}
	
	/**  
	 *   更新进度框宽度：(选中页 + 1) * pageWidth
	 */
	private void updateProgressFrame(int which) {
		ViewGroup.LayoutParams layoutParams = frameProgress.getLayoutParams();
		// Example: selecting index 4 with a pageWidth of 46 gives a width of 5 * 46 = 230 px.
		layoutParams.width = (which + 1) * pageWidth;
		frameProgress.setLayoutParams(layoutParams);
	}
	
	/**
	 * 更新按钮样式
	 */
	private void updateNavigation(int which) {
		// The last page swaps the next label for the exit string, hides two arrows and turns the
		// third into a cancel icon; any other page restores the label and three green arrows.
		if (which == layoutIds.length - 1) {
			nextText.setText(getResources().getString(R.string.exit));
			nextImage1.setVisibility(View.INVISIBLE);
			nextImage2.setVisibility(View.INVISIBLE);
			nextImage3.setImageResource(R.drawable.icon_cancel);
		} else {
			nextText.setText(getResources().getString(R.string.guide_next));
			nextImage1.setVisibility(View.VISIBLE);
			nextImage2.setVisibility(View.VISIBLE);
			nextImage1.setImageResource(R.drawable.icon_next_green);
			nextImage2.setImageResource(R.drawable.icon_next_green);
			nextImage3.setImageResource(R.drawable.icon_next_green);
		}
		nextText.setVisibility(View.VISIBLE);
		// Scrolling is enabled again on every page selection.
		viewPager.setScrollable(true);
	}
}
