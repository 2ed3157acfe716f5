/*
 * Loads each image address once, on its own thread, and shows it in the given view; the map of
 * loaded images is shared between threads and locked on every use. The Handler is made on the
 * calling thread, so calls must come from the UI thread for the view update to run there.
 */
package com.evmerex.common;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from the web on a worker thread and shows them in their ImageView, keeping each
 * image once it is loaded.
 */
public class DrawableManager
{
	private final Map<String, Drawable> drawableMap = new HashMap<String, Drawable>();

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView)
	{
		synchronized (drawableMap)
		{
			if (drawableMap.containsKey(urlString))
			{
				imageView.setImageDrawable(drawableMap.get(urlString));
				return;
			}
		}
		final Handler handler = new Handler();
		new Thread()
		{
			@Override
			public void run()
			{
				final Drawable drawable = CommonFunctions.ImageOperations(urlString);
				// A failed load is not stored, so the next request for the same address tries
				// again.
				if (drawable == null)
					return;
				synchronized (drawableMap)
				{
					drawableMap.put(urlString, drawable);
				}
				handler.post(new Runnable()
				{
					public void run()
					{
						imageView.setImageDrawable(drawable);
					}
				});
			}
		}.start();
	}
}
