/*
 * Pages through an array of image paths in a ViewPager, building a new zoomable page with a
 * progress bar for each position. When isLocate is set, paths containing a fixed remote prefix
 * load by URL and all others are decoded from disk, scaled to the screen width; otherwise every
 * path loads by URL. URL loads report through ImageViewCallback, which shows the progress bar
 * while loading, hides it when done and shows a placeholder on error.
 */
package com.jalmelin.anhaodoctor.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.utils.BitmapUtils;
import com.jalmelin.anhaodoctor.utils.SysUtils;
import com.jalmelin.anhaodoctor.widget.ZoomImageView;

public class PreviewImageAdapter extends PagerAdapter {

	private class ImageViewCallback implements ZoomImageView.ZoomImageViewCallback {

		private ViewHolder holder;

		public ImageViewCallback(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onError(AnhaoException e) {
			holder.bar.setVisibility(View.GONE);
			// On failure the page shows the bundled empty-photo drawable instead of staying blank.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_photo));
		}

		@Override
		public void onStart() {
			holder.bar.setVisibility(View.VISIBLE);
			holder.bar.setProgress(0);

		}

		@Override
		public void onEnd() {
			holder.bar.setVisibility(View.GONE);
		}
	}

	private Context context;
	private String[] data;

	private int width;

	private boolean isLocate;

	private class ViewHolder {
		ZoomImageView imageView;
		ProgressBar bar;
	}

	public PreviewImageAdapter(Context context, String[] data, boolean isLocate) {
		this.context = context;
		this.data = data;
		this.isLocate = isLocate;
		// First element of getScreenSize, used as the target width for local bitmaps.
		width = SysUtils.getScreenSize(context)[0];

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		String imagePath = data[position];
		ViewHolder holder = new ViewHolder();

		View view = LayoutInflater.from(context).inflate(R.layout.zoom_image_layout, null);
		holder.imageView = (ZoomImageView) view.findViewById(R.id.layout_zoom_imageview);
		holder.bar = (ProgressBar) view.findViewById(R.id.layout_zoom_progress);
		// The page joins the container before loading begins, and the view itself is returned as
		// the page key, which isViewFromObject and destroyItem rely on.
		container.addView(view);

		if (isLocate) {

			if (imagePath.contains("http://image.cdn.example/")) { // 来自网络的图片
				holder.imageView.setImageBitmapUrl(imagePath, new ImageViewCallback(holder));
			} else { // 本地图片
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, this decode reads only the image size into opts and
				// returns no bitmap.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, opts);

				Bitmap bitmap = BitmapUtils.scaleBitmap(imagePath, width);// 按屏幕宽度进行缩放
				holder.imageView.setImageBitmap(bitmap);
			}

		} else {
			// 从网络加载图片
			holder.imageView.setImageBitmapUrl(imagePath, new ImageViewCallback(holder));
		}

		return view;

	}
	

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page added in instantiateItem; the adapter keeps no reference to its holder
		// or bitmap.
		View view = (View) object;
		container.removeView(view);

	}

}
