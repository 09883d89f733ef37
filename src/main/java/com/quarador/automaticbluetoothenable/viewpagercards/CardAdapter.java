/*
 * Lets pager code fetch card data, card views and a base elevation by position.
 */
package com.quarador.automaticbluetoothenable.viewpagercards;

import android.support.v7.widget.CardView;

public interface CardAdapter
{
    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();
    CardItem getCardItem(int position);
    CardView getCardViewAt(int position);
    int getCount();
}
