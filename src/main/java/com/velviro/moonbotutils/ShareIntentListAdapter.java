package com.velviro.moonbotutils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the share chooser: one ResolveInfo each, shown as its app's label and icon in a row
 * built from rowLayout, whose root is a TextView.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {

	public ShareIntentListAdapter(Context context, int rowLayout, Object[] items){
		super(context, rowLayout, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		TextView row = (TextView) super.getView(position, convertView, parent);
		ApplicationInfo app = ((ResolveInfo) getItem(position)).activityInfo.applicationInfo;
		PackageManager pm = getContext().getPackageManager();
		row.setText(app.loadLabel(pm));
		row.setCompoundDrawablesWithIntrinsicBounds(app.loadIcon(pm), null, null, null);
		return row;
	}
}
