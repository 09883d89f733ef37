package com.quarador.automaticbluetoothenable.viewpagercards;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

/**
 * While paging, the card in front is raised up to MAX_ELEVATION_FACTOR times the base elevation
 * (and scaled up by 10% when scaling is on), and the next card is lowered in step with the offset.
 */
public class ShadowTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer
{
    private ViewPager mViewPager;
    private CardAdapter mAdapter;
    private CoordinatorLayout mCoordinatorLayout;
    private boolean mScalingEnabled = false;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter, CoordinatorLayout coordinatorLayout)
    {
        mViewPager = viewPager;
        mAdapter = adapter;
        mCoordinatorLayout = coordinatorLayout;
        viewPager.addOnPageChangeListener(this);
    }

    public void enableScaling(boolean enable)
    {
        mScalingEnabled = enable;
    }

    /**
     * position is the page on the left; the page on its right comes to the front as
     * positionOffset goes from 0 to 1.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        raise_card(position, 1 - positionOffset);
        raise_card(position + 1, positionOffset);
    }

    /**
     * front is 1 for the card fully in front and 0 for a card at its base elevation and size.
     */
    private void raise_card(int position, float front)
    {
        if(position >= mAdapter.getCount()){
            return;
        }
        CardView card = mAdapter.getCardViewAt(position);
        if(card == null){
            return;
        }
        float base = mAdapter.getBaseElevation();
        card.setCardElevation(base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * front);
        if(mScalingEnabled){
            card.setScaleX(1 + 0.1f * front);
            card.setScaleY(1 + 0.1f * front);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void transformPage(View page, float position) {
    }
}
