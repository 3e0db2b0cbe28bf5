/*
 * Shows a list whose row layout holds a LinearLayout container, into which getView places a view
 * that each Item inflates once and then keeps. For each position getView reuses or inflates the
 * row, empties its container, detaches the item's cached view from wherever it was last shown,
 * lets the item's ValueConverter fill it for that position, and adds it. getCount, getItem and
 * getView all read the list given to the constructor, the same list the ArrayAdapter base
 * receives.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.miletec.cruzplus.utils.PropSet;

import java.util.List;

/**
 * List adapter that places a separately inflated view of each item
 * into a container layout of the row view.
 */
public class FreeFormListAdapter extends ArrayAdapter<FreeFormListAdapter.Item>
{
	private Html.ImageGetter _imageGetter = new Html.ImageGetter() {
	    @Override
	    public Drawable getDrawable(String source) {
	        source = source.replaceAll("@drawable/", "");
	        Context c = getContext();
	        int id = c.getResources().getIdentifier(source, "drawable", c.getPackageName());
	        Drawable d =  c.getResources().getDrawable(id);
	        int h = 20;
	        int w = d.getIntrinsicWidth() * h / d.getIntrinsicHeight();
	        d.setBounds( 0, 0, w, h );
	        return d;
	    }
	};
	
	/**
	 * Holds one row's content: the layout ID to inflate, the subject, the property set, an
	 * optional converter and the view, which stays null until getView first inflates it and is
	 * then reused on every later call.
	 */
	public static class Item
	{
		protected String _subject;
		protected int _inflateViewID;
		protected PropSet _viewPropSet;
		protected ValueConverter _valueConverter;
		protected View _view;
		
		public Item(int nInfateviewId)
		{
			this(nInfateviewId, null, null, null);
		}
		
		public Item(int nInfateviewId, String subject, PropSet viewpropset, ValueConverter valueConv)
		{
			_subject = subject;
			_inflateViewID = nInfateviewId;
			_viewPropSet = viewpropset;
			_valueConverter = valueConv;
			_view = null;
		}
		
		public PropSet getPropSet()
		{
			return _viewPropSet;
		}
		public String getSubject()
		{
			return _subject;
		}
	}
	
	/**
	 * getView calls this every time the row is shown, with the item's cached view, its property
	 * set and the row position, so one view can be converted many times.
	 */
	public interface ValueConverter
	{
		void convert(View viewContainer, PropSet viewPropSet, int position);
	}
	
	private List<Item> _list = null;
	private int _resource;
	private int _viewConatinerLayoutID;
	
	public FreeFormListAdapter(Context context, int inflateID, int inflateTargetLayoutID, List<Item> list)
	{
		super(context, inflateID, list);
		_resource = inflateID;
		_viewConatinerLayoutID = inflateTargetLayoutID;
		_list = list;
	}
	
	@Override
	public int getCount() 
	{
		return _list.size();
	}
	
	@Override
	public Item getItem(int nPos)
	{
		return _list.get(nPos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Item attr = _list.get(position);

		if( convertView == null )
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(_resource, parent, false);
		}
		
        LinearLayout containerLayout = (LinearLayout) convertView.findViewById(_viewConatinerLayoutID);
        // The reused row may still hold the view of the item it showed before, so it is emptied
        // first.
        containerLayout.removeAllViewsInLayout();
        
        if( attr._view == null )
        {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// The view is inflated without a parent so it can be cached in the item and moved
    		// between rows later.
    		attr._view = vi.inflate(attr._inflateViewID, null, false);
        }
        else
        {
        	// A view can have only one parent, so the container that last held this view is
        	// emptied before it is added here; anything else in that container is dropped as well.
        	LinearLayout parentView = (LinearLayout)attr._view.getParent();
        	if( parentView != null )
        		parentView.removeAllViewsInLayout();
        }

		if( attr._valueConverter != null )
			attr._valueConverter.convert(attr._view, attr._viewPropSet, position);

		containerLayout.addView(attr._view);
		
		return convertView;
	}
}
