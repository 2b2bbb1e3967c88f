/*
 * Holds one favorites row's root view and finds each child view on its first request, caching it
 * in a field so later calls return the cached view. The root must contain the three ids looked up,
 * or the getters return null.
 */
package com.FenneLia;

import android.view.View;
import android.widget.Button;

public class FavWrapper {

    TextViewMultilineEllipse stationNameView = null;
    FlagImageView stationLogoView = null;
    Button stationDeleteButton = null;
    View base;

    FavWrapper(View base) {
        this.base = base;
    }

    TextViewMultilineEllipse getStationNameTextView() {
        // The lookup runs at most once per wrapper, because a found view makes the field non-null.
        if (stationNameView == null)
            stationNameView = (TextViewMultilineEllipse)base.findViewById(R.id.favoriteStationNameButton);
        return stationNameView;
    }

    public FlagImageView getStationLogoView() {
        if (stationLogoView == null)
            stationLogoView = (FlagImageView)base.findViewById(R.id.favStationLogo);
        return stationLogoView;
    }

    public Button getStationButton() {
        if (stationDeleteButton == null)
            stationDeleteButton = (Button)base.findViewById(R.id.favRemoveButton);
        return stationDeleteButton;
    }

}
