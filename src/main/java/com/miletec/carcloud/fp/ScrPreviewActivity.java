/*
 * Shows a six-page swipeable preview. Page changes update a row of indicator dots and the title
 * and body text below the pager. The last page swaps the phone image for a panel with login and
 * register buttons. The page listener reads view fields that are looked up later in onCreate, so
 * all lookups must finish before the first page change. Login just closes the screen; register
 * opens the registration activity and then closes this one.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miletec.carcloud.preview.R;
import com.miletec.carcloud.utils.AppHelper;

public class ScrPreviewActivity extends FragmentActivity {

    /**
     * Six pages but only five indicator images: index 5, the last page, has no dot of its own.
     */
    private static final int TAB_CNT = 6;

    /**
     * Holds the runtime class's fully qualified name; onCreate strips the package part before
     * using it as a debug tag.
     */
    private final String TAG = this.getClass().getName();
	private final Activity _this = this;

    private ViewPager _viewPager;
    /**
     * Sized to TAB_CNT, but only slots 0 to 4 are filled in onCreate, so slot 5 stays null and
     * must never be dereferenced.
     */
    private ImageView []_img = new ImageView[TAB_CNT];
    private SectionsPagerAdapter _sectionsPagerAdapter;
    private TextView _txtContentTitle, _txtContent;
    private LinearLayout _linearLast;
    private ImageView _img_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_preview);

		AppHelper.useExpandScreen(this);
		// tag the content view with the simple class name
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));

        ((TextView)findViewById(R.id.textview_title)).setText(getString(R.string.preview_title));
		((LinearLayout)findViewById(R.id.layout_back)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScrPreviewActivity.this.finish();
                }
            }
        );

        _img_phone = (ImageView) findViewById(R.id.img_phone);

        _sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        _viewPager = (ViewPager) findViewById(R.id.pager);
        _viewPager.setAdapter(_sectionsPagerAdapter);
        // No page-selected event fires while onCreate is still running. So the dots and text keep
        // their layout defaults until the user first swipes.
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reset to the normal layout on every selection and let only page 5 undo it.
                // Swiping from page 5 back to 4 therefore hides the panel, shows the phone image
                // again and marks dot 4.
                _linearLast.setVisibility(View.GONE);
                _img_phone.setVisibility(View.VISIBLE);
                // The bound is TAB_CNT - 1 so the loop touches only the five filled slots and
                // skips the null slot 5.
                for (int i=0; i < TAB_CNT - 1; i++) {
                    _img[i].setImageResource(R.drawable.icon_unselected);
                }
                // Position 5 falls outside the guard, so on the last page all five dots stay
                // unselected.
                if (position < TAB_CNT - 1) {
                    _img[position].setImageResource(R.drawable.icon_selected);
                }

                if (position == 0) {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_content_title1));
                    _txtContent.setText(getResources().getString(R.string.preview_content1));
                }
                else if (position == 1) {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_content_title2));
                    _txtContent.setText(getResources().getString(R.string.preview_content2));
                }
                else if (position == 2) {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_content_title3));
                    _txtContent.setText(getResources().getString(R.string.preview_content3));
                }
                else if (position == 3) {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_content_title4));
                    _txtContent.setText(getResources().getString(R.string.preview_content4));
                }
                else if (position == 4) {
                    _txtContentTitle.setText(getResources().getString(R.string.preview_content_title5));
                    _txtContent.setText(getResources().getString(R.string.preview_content5));
                }
                else if (position == 5) {
                    // The last page keeps whatever title and body text the previous page set; it
                    // only toggles the two views.
                    _linearLast.setVisibility(View.VISIBLE);
                    _img_phone.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // These lookups fill the fields the listener above depends on.
        _txtContentTitle = (TextView) findViewById(R.id.txt_content_title);
        _txtContent = (TextView) findViewById(R.id.txt_content);

        _img[0] = (ImageView) findViewById(R.id.img_preview1);
        _img[1] = (ImageView) findViewById(R.id.img_preview2);
        _img[2] = (ImageView) findViewById(R.id.img_preview3);
        _img[3] = (ImageView) findViewById(R.id.img_preview4);
        _img[4] = (ImageView) findViewById(R.id.img_preview5);

        _linearLast = (LinearLayout) findViewById(R.id.linear_last);
        ((ImageView)findViewById(R.id.img_login)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the preview without starting anything.
                    finish();
                }
            }
        );

        ((ImageView)findViewById(R.id.img_reg)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRegUserActivity();
                }
            }
        );
	}

    private void startRegUserActivity() {
        Intent intent;
        try {
            // The target activity is resolved by its name string. If no such class exists, the
            // stack trace is printed, finish() is skipped and the preview stays open.
            intent = new Intent(getApplicationContext(), Class.forName("com.miletec.carcloud.fp.ScrRegUserActivity"));
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pages on demand for the ViewPager; FragmentPagerAdapter keeps the fragments it
     * has created in the fragment manager.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Every branch creates the same fragment type, so pages differ only by the argument
            // bundle set below.
            switch (position) {
                case 1 : fragment = new ScrFragPreviewViewMore(); break; // 두번째 페이지
                case 2 : fragment = new ScrFragPreviewViewMore(); break;
                case 3 : fragment = new ScrFragPreviewViewMore(); break;
                case 4 : fragment = new ScrFragPreviewViewMore(); break;
                default : fragment = new ScrFragPreviewViewMore(); // 기본페이지
                    break;
            }

            Bundle bundle = new Bundle();
            // The section number is one-based: position 0 becomes 1 and position 5 becomes 6.
            bundle.putInt("section_number", position+1);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixes the page count at six, which matches the position range 0 to 5 that the
            // listener handles.
            return TAB_CNT;
        }
    }
}
