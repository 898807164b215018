/*
 * Array adapter that shows one row per recording title, which ListPlay takes from MP3Service. Two
 * boolean arrays, checked and color, are created at the list's size when the adapter is
 * constructed and are indexed by list position. For each row, getView pulls the date and size from
 * MP3Service at the same position. A tap on the icon calls MP3Service.moveMP3, a tap on the title
 * area opens ListPlay.goMemo, and the checkbox mirrors its state into checked and into
 * ListPlay.alCheck. ListPlay.mThis must already be set before the constructor runs.
 */
package com.calretix.micspeaker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class ListPlayAdapter extends ArrayAdapter<String> {
	LayoutInflater li;
	List<String> child;
	
	boolean[] checked;
	boolean[] color;
	
    Drawable noImg;
    Drawable noImg2;
    Drawable inImg;
    Drawable outImg;

	
	public ListPlayAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		li = (LayoutInflater)ListPlay.mThis.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		child = objects;
		// Both arrays are fixed at construction time, while getCount reads the list live, so the
		// list must not grow once the adapter exists.
		checked = new boolean[getCount()];
		color = new boolean[getCount()];
	    
		noImg = ContextCompat.getDrawable(ListPlay.mThis, R.drawable.no_album);
		noImg2 = ContextCompat.getDrawable(ListPlay.mThis, R.drawable.no_album2);
		
		inImg = ContextCompat.getDrawable(ListPlay.mThis, R.drawable.in);
		outImg = ContextCompat.getDrawable(ListPlay.mThis, R.drawable.out);

	}

	@Override
	public int getCount() {
		return child.size();
	}

	@Override
	public String getItem(int position) {
		return child.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		ViewHolder holder;
		
		// Inflates a row and caches its child views only when there is no recycled view to reuse.
		if (v == null) {
			holder = new ViewHolder();
				
			v = li.inflate(R.layout.listitem, parent, false);
			holder.cName = (CheckBox) v.findViewById(R.id.cName);
			holder.icon = (ImageView) v.findViewById(R.id.ivIcon);
			holder.tvTitle = (TextView) v.findViewById(R.id.tvName);
			holder.tvDate = (TextView) v.findViewById(R.id.tvDate);
			holder.tvSize = (TextView) v.findViewById(R.id.tvSize);
			holder.llTitle = (LinearLayout) v.findViewById(R.id.llTitle);
			v.setTag(holder);
		}
		else{
			holder = (ViewHolder) v.getTag();
		}
		
		
		// The reused checkbox carries its current position as a tag, so its listener updates the
		// row it now shows rather than the one it was created for.
		holder.cName.setTag(position+"");
		
		String item = child.get(position);
		
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MP3Service.moveMP3(position);
			}
		});
		
		holder.llTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListPlay.mThis.goMemo(MP3Service.getFileNmlist(position), MP3Service.getUri(position), MP3Service.getFullPath(position));					
			}
		});
		
		holder.tvTitle.setText(item);
		holder.tvDate.setText(MP3Service.getDate(position));
		holder.tvSize.setText(MP3Service.getSize(position));


		if(color[position]){
			holder.tvTitle.setTextColor(Color.rgb(111, 130, 240));
			holder.icon.setImageDrawable(noImg2);
		}
		else{
			holder.tvTitle.setTextColor(Color.WHITE);
			holder.icon.setImageDrawable(noImg);
		}
		
		// The tag is already updated when setChecked runs, so even a listener left over from a
		// recycled row writes this row's own value back to checked and alCheck.
		holder.cName.setChecked(checked[position]);
		holder.cName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				buttonView.setVisibility(View.GONE);
				int pos = Integer.parseInt(buttonView.getTag()+"");
				checked[pos] = isChecked;
			
				// Uses the same string for key and value, which setImport and the delete dialog
				// parse back with Integer.parseInt.
				if(isChecked)
					ListPlay.alCheck.put(pos+"",pos+"");
				else
					ListPlay.alCheck.remove(pos+"");
				buttonView.setVisibility(View.VISIBLE);
			}
		});
		
		return v;
	}
	
	static class ViewHolder{
		CheckBox cName;
		ImageView icon;
		TextView tvTitle;
		TextView tvDate;
		TextView tvSize;
		LinearLayout llTitle;
	}

}
