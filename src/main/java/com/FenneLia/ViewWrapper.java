/*
 * Holds one row view and looks up its station name and logo children on first request, caching
 * them so later calls skip findViewById.
 */
package com.FenneLia;

import android.view.View;

class ViewWrapper
{
	TextViewMultilineEllipse stationNameView;
	FlagImageView stationLogoView;
	View base;

	ViewWrapper(View base)
	{
		stationNameView = null;
		stationLogoView = null;

		this.base = base;
	}

	public TextViewMultilineEllipse getStationNameButton()
	{
		if (stationNameView == null)
		{
			stationNameView = (TextViewMultilineEllipse)base.findViewById(R.id.stationNameButton);
		}

		return(stationNameView);
	}

	public FlagImageView getStationLogoView()
	{
		if (stationLogoView == null)
		{
			stationLogoView = (FlagImageView)base.findViewById(R.id.stationLogoView);
		}

		return(stationLogoView);
	}
}
