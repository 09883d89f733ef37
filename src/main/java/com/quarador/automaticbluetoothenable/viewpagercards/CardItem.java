/*
 * Holds three int resource ids, for a card's title, body text and button label. They are set once
 * in the constructor and only read afterwards.
 */
package com.quarador.automaticbluetoothenable.viewpagercards;

public class CardItem
{
    private int mTitleResource;
    private int mTextResource;
    private int mButtonText;

    public CardItem(int title, int text, int button_text)
    {
        mTitleResource = title;
        mTextResource = text;
        mButtonText = button_text;
    }

    public int getText()
    {
        return mTextResource;
    }

    public int getTitle()
    {
        return mTitleResource;
    }

    public int getButtonText()
    {
        return mButtonText;
    }
}
