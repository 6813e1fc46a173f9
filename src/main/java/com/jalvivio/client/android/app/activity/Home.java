/*
 * Shows the home tab of the bottom button bar, with a branch chosen by the boudin resource flag.
 * When the flag is false, the screen shows a swipeable pager of promotional images from a resource
 * array with a circle page indicator. When it is true, four extra buttons open a website, the
 * location list, the location map and the balance screen. The tab buttons open the other screens,
 * and the embedded browser button appears only when the resource flag enables it and a URL check
 * passes. As on the other tabs, the shared API object is saved for recreation.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class Home extends FragmentActivity {

	/**
	 * This screen's own tab button, set by initialUISetup.
	 */
	private ToggleButton select;
    private PromotionalAdapter mAdapter;
    private ViewPager mPager;

    private CirclePageIndicator mIndicator;

    /**
     * Static helper that builds the pager adapter from the image array and stores it in the given
     * activity; onCreate calls it before attaching the adapter to the pager.
     */
    public static final void createPromotionalPager(Home h, TypedArray pictures) {

        h.mAdapter = new PromotionalAdapter(h.getSupportFragmentManager(), pictures);

    }
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// restore state from state bundle
			if(savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
				// Restores the static API object that onSaveInstanceState stored, so the screens
				// opened from here find it again after recreation.
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			}
		}
		initialUISetup();

		final boolean boudinapp = this.getResources().getBoolean(R.bool.boudin);
		// The pager and indicator are only set up when the flag is false, so in the other case
		// mPager and mIndicator stay null.
		if(!boudinapp) {
			final TypedArray pictures = this.getResources().obtainTypedArray(R.array.promotional_images);
            createPromotionalPager(this, pictures);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
            mIndicator.setViewPager(mPager);
        }
	}

	public void initialUISetup(){
		// A window feature can only be requested before setContentView, so this call has to come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_layout);
		select = (ToggleButton) findViewById(R.id.homebtn);
		select.setPressed(true);
		select.setClickable(false);

		final Button accountButton = (Button) findViewById(R.id.accountbtn);
		accountButton.setOnClickListener(new Button.OnClickListener() {

			// Unlike the embedded browser tab, Home stays open after starting another tab, and
			// REORDER_TO_FRONT brings an existing instance of the target forward.
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(Home.this, Balance.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		final Button locationButton = (Button) findViewById(R.id.locationbtn);
		locationButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startActivity(new Intent(Home.this, LocationsList.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

			}
		});
		final Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
		final String showEmbeddedBrowser = getString(R.bool.embedded_browser_enabled);
		// Boolean(String) is true only for "true" in any case, so the button stays hidden for any
		// other resource text.
		final Boolean showBrowser = new Boolean(showEmbeddedBrowser);
		if(showBrowser){
			embeddedBrowserButton.setVisibility(View.VISIBLE);
			embeddedBrowserButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final URLValidation urlValidator = new URLValidation(Home.this);
					// The browser opens only when the URL check passes.
					if(urlValidator.validateUrl()){
						startActivity(new Intent(Home.this, EmbeddedBrowser.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}
		final boolean boudinapp = this.getResources().getBoolean(R.bool.boudin);
		// Only these extra buttons start their screens without REORDER_TO_FRONT.
		if(boudinapp){

			final Button siteButton = (Button) findViewById(R.id.site_button);
			siteButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("http://m.shop.example/"));
					Home.this.startActivity(intent);
				}
			});

			final Button locationsButton = (Button) findViewById(R.id.locations_button);
			locationsButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startActivity(new Intent(Home.this, LocationsList.class));
				}
			});

			final Button orderButton = (Button) findViewById(R.id.order_button);
			orderButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startActivity(new Intent(Home.this, LocationsMap.class));
				}
			});

			final Button rewardsButton = (Button) findViewById(R.id.rewards_button);
			rewardsButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startActivity(new Intent(Home.this, Balance.class));
				}
			});
		}

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Lock the application into a single layout.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * On Resume actions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Re-applies the pressed look of this screen's tab each time the screen comes back to the
		// foreground.
		select.setPressed(true);

	}
    /**
     * Page showing one promotional image. The drawable is held in a field and is set through
     * newInstance; a page restored after the activity was recreated reads it from its "picture"
     * argument.
     */
    public static class PromotionalFragment extends Fragment {
        private Drawable mDrawable;

        public static PromotionalFragment newInstance(Drawable d) {
            final PromotionalFragment f = new PromotionalFragment();
            f.setDrawable(d);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View v = inflater.inflate(R.layout.promotional_fragment, container, false);
            final ImageView iv = (ImageView) v.findViewById(R.id.promotional_picture);
            if (mDrawable == null && getArguments() != null) {
                // getInt returns 0 when the "picture" key is missing from the arguments.
                mDrawable = getResources().getDrawable(getArguments().getInt("picture"));
            }
            iv.setImageDrawable(mDrawable);

            return v;
        }
        public void setDrawable(Drawable d){
            mDrawable = d;
        }
    }

    public static class PromotionalAdapter extends FragmentPagerAdapter {
        private final TypedArray mPictures;
        public PromotionalAdapter(FragmentManager fm, TypedArray pictures) {
            super(fm);
            this.mPictures = pictures;
        }
        @Override
        public Fragment getItem(final int position) {
            // Each page gets the drawable directly and also its resource id as the "picture"
            // argument; getResourceId gives 0 if the entry has no resource.
            final Fragment f = PromotionalFragment.newInstance(mPictures.getDrawable(position));
            final Bundle args = new Bundle();
            args.putInt("picture", mPictures.getResourceId(position, 0));
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            // One page per entry in the promotional_images array.
            return mPictures.length();
        }
    }


}
