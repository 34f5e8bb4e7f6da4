/*
 * Keeps MainActivity's header and tabs in step with the pager. It shows or hides the login icon,
 * sets the title, reloads orders and rebuilds the third page for the user type before selecting
 * the tab.
 */
package com.zaltetor.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaltetor.application.GHCApplication;
import com.zaltetor.config.AppConfig;
import com.zaltetor.util.CommonUtil;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {
	final MainActivity activity;

	MainPageChangeListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageSelected(int page) {
		// The login button state is refreshed before the icon is shown again, so returning to page
		// 0 reflects any login or logout.
		if (page == 0) {
			CommonUtil.refreshLoginButton(activity.loginIcon, activity.logoutText);
			activity.loginIcon.setVisibility(View.VISIBLE);
		} else {
			activity.loginIcon.setVisibility(View.GONE);
		}
		// The page index also indexes tabTitles, so every pager page needs a title there.
		activity.titleText.setText(activity.tabTitles[page]);
		if (page == 1) {
			activity.refreshOrderList(activity.orderPageView, AppConfig.autoUpdateEnabled);
		}
		if (page == 2) {
			// User type 0 gets the login page and type 1 the user-centre page; any other type
			// keeps the current view. Removing before adding keeps index 2 and the list size
			// unchanged.
			if (GHCApplication.profile.getUserType() == 0) {
				activity.pageViews.remove(2);
				activity.pageViews.add(2, activity.loginPageView());
			} else if (GHCApplication.profile.getUserType() == 1) {
				activity.pageViews.remove(2);
				activity.pageViews.add(2, activity.ucMainPageView());
			}
			// Without this the pager would keep showing the old view at index 2.
			activity.pagerAdapter.notifyDataSetChanged();
		}
		activity.selectTab(page);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

}
