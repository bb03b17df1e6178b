package cn.tornerio.kido.util;

import cn.tornerio.kido.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Display options for head images: the default head while loading or on failure, cached, with
 * rounded corners of the given radius.
 */
public class ImageTools {

	public static DisplayImageOptions instances(int radius) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_person2x)
				.showImageForEmptyUri(R.drawable.default_person2x)
				.showImageOnFail(R.drawable.default_person2x)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(radius))
				.build();
	}
}
