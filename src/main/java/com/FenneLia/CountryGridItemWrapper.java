/*
 * Holds one grid item view and finds its name text view and flag view by id the first time each is
 * asked for. The results are cached in fields, so a recycled item view does not repeat
 * findViewById.
 */
package com.FenneLia;

import android.view.View;
import android.widget.TextView;

public class CountryGridItemWrapper {
    
    private View m_Base;
    private TextView m_CountryNameView;
    private FlagImageView m_CountryFlagView;
    
    public CountryGridItemWrapper(View base) 
    {
        this.m_Base = base;
    }
    
    public TextView getCountryNameTextView(){
        
        if (null == m_CountryNameView)
        {        
            m_CountryNameView = (TextView) m_Base.findViewById(R.id.countryName);
        }
        
        return m_CountryNameView;
    }
    
    public FlagImageView getCountryFlagImageView()
    {
        
        if (null == m_CountryFlagView)
        {
            // The cast throws ClassCastException if the layout's countryFlag view is not a
            // FlagImageView.
            m_CountryFlagView = (FlagImageView) m_Base.findViewById(R.id.countryFlag);
        }
        
        return m_CountryFlagView;
    }
}
