/*
 * Builds one row per favorite station for the favorites list and keeps each row's child views in a
 * FavWrapper stored as the row's tag, so recycled rows skip the view lookups. Each delete button
 * carries its station as its own tag. A click opens a writable Favorites, deletes the row matching
 * that station's country and id, closes it, and then asks the activity to rebuild the list from
 * the database.
 */
package com.FenneLia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Rows for the favorites list, each with a delete button. The context must be a FenneLia: the
 * constructor casts it, and the button calls back into it.
 */
public class FavListAdapter extends ArrayAdapter<RadioStation> {

    private int resource;
    private ArrayList<RadioStation> mList;
    private FenneLia mContext;
    Bitmap mDefBitmap;
    Executor mExecutor;
    Thread mThread;
    final static int KEY_NUMBER = 0;
    final static int KEY_INDEX = 0;

    public FavListAdapter(Context _context, int _resource, 
            ArrayList<RadioStation> _list) {
        super(_context, _resource, _list);
        mContext = (FenneLia)_context;
        mList = _list;
        resource = _resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View stationItemView = convertView;
        FavWrapper viewWrapper;
        RadioStation radioStation = getItem(position);
        
        // A row is inflated only when the list offers no recycled view; a recycled view already
        // holds its wrapper as its tag.
        if (stationItemView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            stationItemView = vi.inflate(resource, null);
            viewWrapper = new FavWrapper(stationItemView);
            stationItemView.setTag(viewWrapper);
        } else
            viewWrapper = (FavWrapper)stationItemView.getTag();

        if (radioStation != null) {
            viewWrapper.getStationNameTextView().setText(radioStation.getStationName());
            // A station without a bitmap leaves the logo view unchanged.
            if (radioStation.getBitmap() != null) {
                viewWrapper.getStationLogoView().setImageBitmap(radioStation.getBitmap());
            }
            Button delbt = viewWrapper.getStationButton();
            // The listener reads the station back from the clicked button's tag, so a reused
            // button acts on the station it was last bound to.
            delbt.setTag(radioStation);
            delbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioStation r = (RadioStation)v.getTag();
                    // The database is opened writable for this one delete and closed by shutdown
                    // before the list refresh reads it again.
                    Favorites fav = new Favorites(mContext, false);
                    fav.removeStation(r.getCountry(), r.getStationId());
                    fav.shutdown();
                    mContext.updateFavoritesView();
                }
            });
        }
        return stationItemView;

    }
}
