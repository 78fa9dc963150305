/*
 * Hosts three main screens behind a TabHost whose tabs carry only indicators and empty content
 * views. The visible screens are support fragments placed in R.id.realtabcontent and tagged with
 * their tab's label string. Switching tabs calls showDetails with that label, which hides
 * currentFragment and then shows or creates the matching fragment. An incoming intent can rebuild
 * the card screen, and the back key asks for confirmation before closing this activity, FirstAct
 * and the Manager.
 */
package com.sellerix.xiteng.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarevex.Fragment_Card;
import com.quarevex.Fragment_Find;
import com.quarevex.Fragment_Mine;
import com.sellerix.xiteng.R;
import com.zalrinor.util.Manager;
import com.calsaNo.MyDialog;

public class MainAct extends FragmentActivity {

	protected static final int MSG_SERVICEDATA_OK = 1;
	protected static final int MSG_SERVICEDATA_ERROR = -1;
	
	TabHost tabHost;
	/**
	 * Parallel to tabitemText: index i gives the icon and label of tab i, and that label is also
	 * the tab id and the fragment tag.
	 */
	final int[] tabitemImg = { R.drawable.tabitem_find_selector,
			R.drawable.tabitem_card_selector,
			R.drawable.tabitem_user_selector };
	final int[] tabitemText = { R.string.tab_find, R.string.tab_card,
			R.string.tab_mine };

	/**
	 * The fragment last shown by showDetails or onNewIntent, which the next switch hides; null
	 * until the first tab is shown.
	 */
	Fragment currentFragment;
	/**
	 * Initial tab from the "showIndex" extra, 0 when absent; it indexes tabitemText, so it must be
	 * 0, 1 or 2.
	 */
	int showIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		Manager.getInstance(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("showIndex")) {
			showIndex = bundle.getInt("showIndex");
		}

		tabHost=(TabHost)findViewById(R.id.tabhost);
		tabHost.setup();

		for (int i = 0; i < tabitemImg.length; i++) {
			LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_tabitem, null,false);
			TextView tab_tv = (TextView) itemLayout.findViewById(R.id.tabTv);
			ImageView tab_img = (ImageView) itemLayout.findViewById(R.id.tabImage);

			tab_tv.setText(getString(tabitemText[i]));
			tab_img.setBackgroundResource(tabitemImg[i]);
			
			TabHost.TabSpec tSpecHome = tabHost.newTabSpec(getString(tabitemText[i]));
			tSpecHome.setIndicator(itemLayout);
			// Tab bodies are blank views; what the user sees comes from the fragments that
			// showDetails adds.
			tSpecHome.setContent(new MyTabContent(getBaseContext()));

			tabHost.addTab(tSpecHome);
		}

		tabHost.setup();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showDetails(tabId);
			}
		});

		// After a recreate the fragment manager may already hold fragments under these tags;
		// hiding all of them first leaves visible only the one showDetails shows.
		currentFragment = null;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int tagResId : tabitemText) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(tagResId));
			if (fragment != null) {
				ft.hide(fragment);
			}
		}
		ft.commit();

		// For tab 0, setCurrentTab changes nothing and fires no listener, hence the explicit
		// showDetails; for other tabs the listener runs first, and this second call just shows the
		// fragment it added.
		tabHost.setCurrentTab(showIndex);
		showDetails(getString(tabitemText[showIndex]));
	}

	@Override
	protected void onResume() {
		Manager.getInstance(getApplicationContext());
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("intentTag")) {
			int intentTag = bundle.getInt("intentTag");
			if (intentTag == 1) {
				// intentTag 1 drops any existing card fragment and adds a fresh Fragment_Card
				// under the same tag, so the card screen starts over.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						this.getString(R.string.tab_card));
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
				if (currentFragment != null) {
					ft.hide(currentFragment);
				}
				if (fragment != null) {
					ft.remove(fragment);
				}

				fragment = new Fragment_Card();
				ft.add(R.id.realtabcontent, fragment, getString(R.string.tab_card));
				ft.show(fragment);
				ft.commitAllowingStateLoss();

				currentFragment = fragment;
				// The card tab's listener then finds the new fragment already shown.
				getSupportFragmentManager().executePendingTransactions();
				tabHost.setCurrentTab(1);
			}
		}
	}

	/**
	 * tag must be one of the three tab labels. An existing fragment is only shown again, so hidden
	 * screens keep their state; a missing one is created and added.
	 */
	public void showDetails(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);

		if (currentFragment != null) {
			ft.hide(currentFragment);
		}

		if (fragment == null) {
			if (tag.equals(this.getString(R.string.tab_find))) {
				fragment = new Fragment_Find();

			} else if (tag.equals(this.getString(R.string.tab_card))) {
				fragment = new Fragment_Card();

			} else if (tag.equals(this.getString(R.string.tab_mine))) {
				fragment = new Fragment_Mine();
			}

			ft.add(R.id.realtabcontent, fragment, tag);
			ft.commitAllowingStateLoss();
			// Added now, so a second call for the same tag finds it.
			getSupportFragmentManager().executePendingTransactions();
		} else {
			ft.show(fragment);
			ft.commitAllowingStateLoss();
		}

		currentFragment = fragment;
	}

	/**
	 * TabHost needs a content factory for each tab even though the content lives in fragments.
	 */
	class MyTabContent implements TabHost.TabContentFactory {
		private Context mContext;

		public MyTabContent(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			return new View(mContext);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// A back press is consumed here and opens a confirmation dialog instead of finishing;
		// every other key event gets the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			final MyDialog dialog = new MyDialog(this);
			dialog.show();
			dialog.setTitle("确定退出？");
			dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
					// OK finishes FirstAct if its static instance is set, then this activity, then
					// shuts down the Manager.
					if(FirstAct.instance !=null){
						FirstAct.instance.finish();
					}
					finish();
					Manager.getInstance(getApplicationContext()).shutDown();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
