package com.galsanor.stations;

import android.content.res.Resources;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.Marker;
import com.galsanor.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;

/**
 * How a cluster of station markers looks on the map: the available-station marker, centred on the
 * cluster's position.
 */
public class CustomClusterOptionProvider implements ClusterOptionsProvider
{
	private Resources resources;

	public CustomClusterOptionProvider(Resources resources)
	{
		this.resources = resources;
	}

	@Override
	public ClusterOptions getClusterOptions(List<Marker> markers)
	{
		return new ClusterOptions().anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_evc_available));
	}
}
