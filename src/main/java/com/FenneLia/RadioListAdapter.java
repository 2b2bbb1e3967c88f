/*
 * Shows each RadioStation as a list row with its name and its asset logo, recycling row views and
 * keeping each row's child views in a ViewWrapper stored as the row's tag.
 */
package com.FenneLia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class RadioListAdapter extends ArrayAdapter<RadioStation>{
	
	Bitmap mDefBitmap;
	Thread mThread;
	Executor mExecutor;

	private Context mContext;
	private int resource;
	private ArrayList<RadioStation> mList;
	static final int KEY_NUMBER=0;
	static final int KEY_INDEX=0;
	
	public RadioListAdapter(Context context, int resource, ArrayList<RadioStation> list) {
		 super(context, resource, list);
		 this.mContext=context;
		 this.mList=list;
		 this.resource=resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {

		View row=convertView;
		RadioStation stn=getItem(position);
		ViewWrapper wrapper;
		
		// A fresh row is inflated from the constructor's layout and gets a new ViewWrapper as its
		// tag; a recycled row reuses that tag, so every row handed back here must have been built
		// by this method.
		if (row==null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(resource, null);
			wrapper= new ViewWrapper(row);
			row.setTag(wrapper);
		}
		else {
			wrapper=(ViewWrapper)row.getTag();
		}

		wrapper.getStationNameButton().setText(stn.getStationName());

		// getBitmap may read the logo from assets on this thread. If no logo loads, the image view
		// is emptied, so a recycled row does not keep its previous image.
		if ( stn.getBitmap() != null ) {
			wrapper.getStationLogoView().setImageBitmap(stn.getBitmap());
		}
		else {
			wrapper.getStationLogoView().setImageDrawable(null);
		}
		
		return row;
	}
}
