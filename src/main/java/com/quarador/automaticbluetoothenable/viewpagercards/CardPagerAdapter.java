/*
 * Keeps two parallel lists indexed by page position: mData holds the CardItems, and mViews holds
 * the CardView currently inflated for each page, or null. instantiateItem inflates and fills a
 * card and records its CardView; destroyItem clears that slot. As a result, getCardViewAt returns
 * null for pages the ViewPager has not created or has dropped. mBaseElevation is captured from the
 * first card inflated.
 */
package com.quarador.automaticbluetoothenable.viewpagercards;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarador.automaticbluetoothenable.FeaturesActivity;
import com.quarador.automaticbluetoothenable.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One store card per CardItem. A card's button starts the purchase of the card at that position
 * through FeaturesActivity.Button_clicked; the card views are kept by position while shown.
 */
public class CardPagerAdapter extends PagerAdapter implements CardAdapter
{
    private Context context;
    private List<CardItem> mData = new ArrayList<>();
    private List<CardView> mViews = new ArrayList<>();
    private float mBaseElevation = 0;

    public CardPagerAdapter(Context context)
    {
        this.context = context;
    }

    public void addCardItem(CardItem item)
    {
        mData.add(item);
        // The null placeholder keeps mViews as long as mData, so set(position, ...) in
        // instantiateItem stays in range.
        mViews.add(null);
    }

    /**
     * The elevation of the first card created, or 2 dp before any card exists.
     */
    @Override
    public float getBaseElevation()
    {
        // 0 stands for "not yet measured". If the card layout's own elevation is 0, this branch
        // keeps returning the 2 dp default.
        if(mBaseElevation == 0){
            return FeaturesActivity.dpToPixels(2, context);
        }
        return mBaseElevation;
    }

    @Override
    public CardItem getCardItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public CardView getCardViewAt(int position)
    {
        return mViews.get(position);
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the inflated view itself as the page key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter, container, false);
        // PagerAdapter expects instantiateItem to attach the page to the container itself.
        container.addView(view);

        CardItem item = mData.get(position);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.contentTextView)).setText(item.getText());
        Button button = (Button) view.findViewById(R.id.addButton);
        button.setText(item.getButtonText());
        // position is captured per page. The click casts context to FeaturesActivity, so the
        // adapter must be built with that activity or the click throws ClassCastException.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FeaturesActivity) context).Button_clicked(position);
            }
        });

        CardView cardView = (CardView) view.findViewById(R.id.cardView);
        if(mBaseElevation == 0){
            mBaseElevation = cardView.getCardElevation();
        }
        mViews.set(position, cardView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
        mViews.set(position, null);
    }
}
