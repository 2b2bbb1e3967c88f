/*
 * Shows CountryFlag items in a grid, one inflated item view per country, with its name and flag
 * image. A new view gets a CountryGridItemWrapper stored as its tag. A recycled convertView gives
 * that wrapper back, so child lookups are done once per view. Each call sets the name text and
 * either the flag bitmap or an empty image.
 */
package com.FenneLia;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CountryGridAdapter extends ArrayAdapter<CountryFlag> {
    
	@SuppressWarnings("unused")
	private final String classTag = "CountryGridAdapter";

    /**
     * Inflated as the whole item layout for each new view, not used as a text view id.
     */
    private int m_ResId;
    private Context m_Context;
    /**
     * Kept, but getView reads items through getItem.
     */
    private List<CountryFlag> m_List;
    
    public CountryGridAdapter(Context context, int textViewResourceId,
			List<CountryFlag> objects) {
		super(context, textViewResourceId, objects);
		
		m_Context = context;
		m_ResId = textViewResourceId;
		m_List = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View countryItemView = convertView;
    		CountryFlag country = getItem(position);
        CountryGridItemWrapper viewWrapper;
        
        if (null == countryItemView) {
            
        	LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout_* attributes on the layout's root are not applied.
            countryItemView = vi.inflate(m_ResId, null);
            // A freshly inflated view has not been laid out yet, so the logged width and height
            // are 0.
            Log.d(classTag, "countryItemView.width=="+countryItemView.getWidth()+"; countryItemView.height=="+countryItemView.getHeight());
            
            viewWrapper = new CountryGridItemWrapper(countryItemView);
            
            countryItemView.setTag(viewWrapper);
        }
        else{
        	
        	Log.d(classTag, "countryItemView.width=="+countryItemView.getWidth()+"; countryItemView.height=="+countryItemView.getHeight());
            viewWrapper = (CountryGridItemWrapper) countryItemView.getTag();
        }
        
        viewWrapper.getCountryNameTextView().setText(country.getName());
        // When the country has no bitmap, the image is emptied, so a recycled row does not keep
        // the flag of the item it showed before.
        if (country.getFlagBitmap() != null)
        	viewWrapper.getCountryFlagImageView().setImageBitmap(country.getFlagBitmap());
        else
        	viewWrapper.getCountryFlagImageView().setImageDrawable(null);
        
        return countryItemView;
    }
}
