/*
 * Binds a list of FileModel entries to row views, one row per entry, and can insert one blank
 * EmptyFileModel spacer for the sortable list view. getView skips rebinding when a recycled row's
 * tag already holds the same model object. Two token tags, the model's refresh token and an
 * adapter-wide thumbnail token, make it redraw only the icon and description when either one
 * changes. The adapter edits the same list it was constructed with, through both ArrayAdapter
 * calls and fileList.
 */
package com.garlevia.filewrangler.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.icons.IconUtility;
import com.garlevia.filewrangler.model.EmptyFileModel;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.widget.SortableFileListView;

import java.util.List;

public class FileModelAdapter extends ArrayAdapter<FileModel> implements SortableFileListView.SortableListAdapter{

	private final Activity context;
	private final List<FileModel> fileList;
	private final IconUtility iconGenerator;
	private final int layoutResourceId;
	/**
	 * Index of the spacer in fileList, or -1 when there is none; addSpacer keeps at most one
	 * spacer in the list.
	 */
	int nullNodePosition = -1;
	int selectedColor;
	private boolean showThumbnails;
	/**
	 * Raised by one on each thumbnail setting change, so rows tagged with an older value get their
	 * icon redrawn.
	 */
	private Integer thumbnailChangeToken = 0;
	
	public FileModelAdapter(Activity context, IconUtility iconGenerator, List<FileModel> objects, int layoutResourceId) {
		super(context, layoutResourceId, objects);
		this.context = context;
		this.fileList = objects;
		this.iconGenerator = iconGenerator;
		this.layoutResourceId = layoutResourceId;
		selectedColor = context.getResources().getColor(R.color.highlight_color);
	}

	private View createView(ViewGroup parent){
		LayoutInflater inflator = context.getLayoutInflater();
		return inflator.inflate(layoutResourceId, parent, false);
	}
	
	@Override
	public void addSpacer(int position){
		// The old spacer is removed before the insert, so the new position is applied to the
		// shortened list. For example, moving a spacer from 2 to 5 removes index 2 first and then
		// inserts at 5.
		if(nullNodePosition != -1){
			fileList.remove(nullNodePosition);
		}
		fileList.add(position, new EmptyFileModel());
		nullNodePosition = position;
		notifyDataSetChanged();
	}
	
	@Override
	public void clearSpacer(){
		if(nullNodePosition != -1){
			fileList.remove(nullNodePosition);
			notifyDataSetChanged();
			nullNodePosition = -1;
		}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			view = createView(parent);
		}
		// A position past the end returns the view without binding it.
		if(fileList.size() > position){
			FileModel model = fileList.get(position);
			// Reference comparison: a row already showing this exact model object keeps its name,
			// and only the token checks below apply.
			if(view.getTag() != model){
				setName(view, model);
				setIcon(view, model);
				setDescription(view, model);
				view.setTag(model);
				view.setTag(R.id.node_description, Integer.valueOf(model.getRefreshToken()));
				view.setTag(R.id.icon, thumbnailChangeToken);
			}
			else if(  model.getRefreshToken() != (Integer)view.getTag(R.id.node_description) || view.getTag(R.id.icon) != thumbnailChangeToken){
				setDescription(view, model);
				setIcon(view, model);
				view.setTag(R.id.node_description, Integer.valueOf(model.getRefreshToken()));
				view.setTag(R.id.icon, thumbnailChangeToken);
			}
			// The background is set on every bind, because a recycled row may still carry another
			// row's highlight.
			if(model.isSelected()){
				view.setBackgroundColor(selectedColor);
			}
			else{
				// 0 is a fully transparent color, which clears the highlight.
				view.setBackgroundColor(0);
			}
		}
		return view;
		
	}

	private void setName(View view, FileModel model){
		TextView nodeName = (TextView)view.findViewById(R.id.node_name);
		if(nodeName != null){
			nodeName.setText(model.getNodeName(context));
		}
	}
	
	private void setIcon(View view, FileModel model){
		ImageView imageView = ((ImageView)view.findViewById(R.id.icon));
		if(imageView != null){
			// Spacer rows get no icon.
			if(model == null || model instanceof EmptyFileModel){
				imageView.setImageBitmap(null);
			}
			else{
				iconGenerator.setImageViewNodeIcon(getContext(), null, model, imageView, IconUtility.IconType.Thumbnail, showThumbnails );
			}
		}
	}
	
	private void setDescription(View view, FileModel model){
		TextView textView =((TextView)view.findViewById(R.id.node_description));
		if(textView != null){
			String description = model.getDescription(context);
			// A null description hides the field, so the row collapses to the name alone.
			if(description == null){
				textView.setVisibility(View.GONE);
			}
			else{
				textView.setVisibility(View.VISIBLE);
				textView.setText(description);
			}
		}
	}
	
	public void setFileModels(List<FileModel> fileModels){
		clear();
		addAll(fileModels);
		// clear() has already removed any spacer along with everything else, so the index is reset
		// to -1.
		this.nullNodePosition = -1;
	}

	public void setShowThumbnails(boolean showThumbnails){
		this.showThumbnails = showThumbnails;
		// The new token value differs from the one tagged on every existing row, so each row
		// redraws its icon on the next getView.
		thumbnailChangeToken = thumbnailChangeToken + 1;
		notifyDataSetChanged();
	}
}
