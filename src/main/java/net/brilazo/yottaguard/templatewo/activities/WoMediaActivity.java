/*
 * Hosts a tabbed pager of work-order media fragments once read access to external storage is
 * available. onCreate reads the flow and edit flag from the intent, then either builds the pager
 * at once or asks for the permission. onRequestPermissionsResult builds the pager on a grant or
 * closes the screen on a denial. The flow picks which fragment class SectionsPagerAdapter creates
 * for every tab, and a page listener pauses and resumes fragments as tabs change. Leaving through
 * up or back first refreshes the current table question when in table mode.
 */
package net.brilazo.yottaguard.templatewo.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderAttachmentFragment;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderMediaFragment;
import net.brilazo.yottaguard.templatewo.fragments.WorkOrderTableMediaFragment;
import net.brilazo.yottaguard.templatewo.views.WoMBookView;
import net.brilazo.yottaguard.templatewo.views.WoTableView;
import net.brilazo.yottaguard.utils.PermissionUtils;

public class WoMediaActivity extends BaseActivity
		implements WorkOrderMediaFragment.OnWoMediaFragmentListener,
		WorkOrderTableMediaFragment.OnWoMediaFragmentListener {
	/**
	 * Values of the INSPECTION_MEDIA_FLOW intent extra; the adapter maps 1001 and 1003 to their
	 * own fragments and sends anything else, 1002 included, to the table fragment.
	 */
	public static final int MEDIA_MODE_WORKORDER = 1001;
	public static final int MEDIA_MODE_TABLE = 1002;
	public static final int MEDIA_MODE_UPLOAD_MEDIA = 1003;

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager mViewPager;
	/**
	 * Overwritten in onCreate; if the extra is missing it becomes 0, not this default, so the
	 * adapter builds table fragments while refreshTableData does nothing.
	 */
	private int mediaFlow = MEDIA_MODE_WORKORDER;
	private boolean isEditable;

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_wo_media;
	}

	@Override
	protected int getToolbarResource() {
		return R.id.toolbar;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		mediaFlow = getIntent().getIntExtra("INSPECTION_MEDIA_FLOW", 0);
		isEditable = getIntent().getBooleanExtra("IS_EDIT_MODE", false);

		// Below API 23 permissions are granted at install time, so the pager is built at once.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				updateUI();
			} else {
				// When the system offers no rationale, a dialog that cannot be cancelled explains
				// the need first; its only button issues the request with code 101, which
				// onRequestPermissionsResult matches.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setMessage(R.string.permission_media_storage);
					builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE,
									101);
						}
					});
					builder.setCancelable(false);
					builder.show();
				} else {
					requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE,
							101);
				}
			}
		} else {
			updateUI();
		}


	}

	private void updateUI() {
		String[] modes = getResources().getStringArray(R.array.media);

		// Tab to open first, default 0; setCurrentItem runs before setupActionBarManager adds the
		// page listener, so opening on this tab triggers no pause or resume.
		int mTabPosition = getIntent().getIntExtra("WORK_ORDER_MEDIA_MODE", 0);

		// Create the adapter that will return a fragment for each section.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), modes, mediaFlow, isEditable);
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.container);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// One tab is created per adapter page and titled by getPageTitle.
		tabLayout.setupWithViewPager(mViewPager);

		mViewPager.setCurrentItem(mTabPosition);

		setupActionBarManager();
	}


	protected void setupActionBarManager() {
		/*
		 * On page change, the newly selected page is resumed and the
		 * previously selected one is paused through FragmentLifeCycle.
		 */
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The previously selected page. It starts at the tab opened first.
			int currentPos = mViewPager.getCurrentItem();

			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				// Every fragment from getItem must implement FragmentLifeCycle, or this cast
				// throws. Only the pages on show are looked up.
				FragmentLifeCycle newFragment = shownPage(mViewPager, position);
				FragmentLifeCycle oldFragment = shownPage(mViewPager, currentPos);

				if (newFragment != null)
					newFragment.onResumeFragment();
				if (oldFragment != null)
					oldFragment.onPauseFragment();

				// Stored so the next selection pauses this page.
				currentPos = position;

			}

		});
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Runs before finish so the table question is refreshed as this screen closes;
			// onBackPressed does the same.
			refreshTableData();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode) {
			case 101:
				// An empty result array, as when the request is interrupted, counts as a denial
				// and closes the screen.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					updateUI();
				} else {
					Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		refreshTableData();
		super.onBackPressed();
	}

	private void refreshTableData() {
		// Only the table flow touches the session question, which must then be a WoMBookView or a
		// WoTableView, since any other type makes the cast throw.
		if (mediaFlow == WoMediaActivity.MEDIA_MODE_TABLE) {
			if (Session.getCurrentWoQuestion() instanceof WoMBookView) {
				((WoMBookView) Session.getCurrentWoQuestion()).refreshTableView();
			} else {
				((WoTableView) Session.getCurrentWoQuestion()).refreshTableView();
			}
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Tab titles copied from the resource array; its size sets the page count and each entry
		 * titles the page at the same index.
		 */
		final java.util.ArrayList<String> modes;
		int mediaFlow = 0;
		boolean isEditMode;

		public SectionsPagerAdapter(@NonNull FragmentManager fm, final String[] modes, int typeFlow, boolean isEditMode) {
			super(fm);
			this.modes = new ArrayList<>(Arrays.asList(modes));
			mediaFlow = typeFlow;
			this.isEditMode = isEditMode;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			// All pages of one adapter share a fragment class and differ only by position; the
			// work-order fragment is not given the edit flag.
			if (mediaFlow == MEDIA_MODE_WORKORDER) {
				return WorkOrderMediaFragment.newInstance(position);
			} else if (mediaFlow == MEDIA_MODE_UPLOAD_MEDIA) {
				return WorkOrderAttachmentFragment.newInstance(position, isEditMode);
			} else {
				return WorkOrderTableMediaFragment
						.newInstance(position, isEditMode);
			}
		}

		@Override
		public int getCount() {
			return modes.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return modes.get(position);
		}
	}
}
