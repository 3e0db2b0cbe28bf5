/*
 * Shows a list whose row layout holds a LinearLayout container for a view that each Item inflates
 * once and keeps, with each item's settings in a JSONObject. getView records the bound item in the
 * row's tag, so when a row is reused the previous item's ValueConverter.release runs first; it
 * then runs release and convert for the new item, logging their exceptions instead of throwing.
 * findItem and findItemProperty search the items' JSON by a string or int value. clear empties the
 * list that getCount and getItem read, and safeNotifyDataSetChanged sends the change notice on the
 * main thread from any thread.
 */
package com.miletec.carcloud.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter that places a separately inflated view of each item
 * into a container layout of the row view, with JSON properties per item.
 */
public class FreeJSonFormListAdapter extends ArrayAdapter<FreeJSonFormListAdapter.Item>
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
	 * convert fills an item's view from its properties; release, which by default does nothing, is
	 * called before the view is rebound or its row is reused. Both get the row view, the item view
	 * and the item's JSON.
	 */
	public static abstract class ValueConverter
	{
		public abstract void convert(View parentsView, View convertView, JSONObject viewPropObj, int position) throws JSONException;
		public void release(View parentsView, View convertView, JSONObject viewPropObj) throws JSONException
		{
		}
	}
	
	public static class Item
	{
		protected String _subject;
		protected int _inflateViewID;
		protected JSONObject _viewProps;
		protected ValueConverter _valueConverter;
		protected View _view;
		
		public Item(int nInfateviewId)
		{
			this(nInfateviewId, null, null, null);
		}
		
		public Item(int nInfateviewId, String subject, JSONObject viewpropset, ValueConverter valueConv)
		{
			_subject = subject;
			_inflateViewID = nInfateviewId;
			_viewProps = viewpropset;
			_valueConverter = valueConv;
			_view = null;
		}
		
		public int getInflatedViewID()
		{
			return _inflateViewID;
		}
		
		public JSONObject getPropObj()
		{
			return _viewProps;
		}
		
		public void setPropObj(JSONObject props)
		{
			_viewProps = props;
		}
		
		public String getSubject()
		{
			return _subject;
		}
	}
	
	private List<Item> _list = null;
	private int _resource;
	private int _viewConatinerLayoutID;
	
	public FreeJSonFormListAdapter(Context context, int inflateID, int inflateTargetLayoutID, List<Item> list)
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
	
	/**
	 * Clears the base adapter's items and then the list held here, so getCount drops to zero.
	 */
	@Override
	public void clear() 
	{
		super.clear();
		_list.clear(); 
	}
	
	@Override
	public Item getItem(int nPos)
	{
		return _list.get(nPos);
	}
	
	/**
	 * Returns the first item whose property under key, read as a string, equals value, or null.
	 * value must not be null, and every item must have a property object.
	 */
	public Item findItem(String key, String value)
	{
		for( Item i : _list )
			if( value.equals(i.getPropObj().optString(key)) )
				return i;
		return null;
	}
	
	public JSONObject findItemProperty(String key, String value)
	{
		Item i = findItem(key, value);
		return i != null ? i.getPropObj() : null;
	}
	
	/**
	 * The has(key) test keeps items that lack the key from matching a value of 0, which optInt
	 * returns for missing keys.
	 */
	public Item findItem(String key, int value)
	{
		for( Item i : _list )
			if( i.getPropObj().has(key) && i.getPropObj().optInt(key) == value )
				return i;
		return null;
	}
	
	public JSONObject findItemProperty(String key, int value)
	{
		Item i = findItem(key, value);
		return i != null ? i.getPropObj() : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Item attr = null;
		
		try
		{
			attr = _list.get(position);
		}
		catch(ArrayIndexOutOfBoundsException e) { 
			Log.e(FreeJSonFormListAdapter.class.getName() ,"Warning!! maybe items removed/cleared from array directly. you have to remove/clear items by adapter.clear()"); 
			throw e;
		}

		if( convertView == null )
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(_resource, parent, false);
		}
		else
		{
			// The tag holds the item last bound to this row. Its converter is released before the
			// row shows another item, unless its view has since moved to another row, and failures
			// are only logged so the row is still rebuilt.
			Item i = (Item)convertView.getTag();
			if( i != null && i._view != null && i._view.getParent() == convertView.findViewById(_viewConatinerLayoutID) )
			{
				try{
					i._valueConverter.release(convertView, i._view, i._viewProps);
				}catch(Throwable th){
					Log.e(FreeJSonFormListAdapter.class.getName(), "fail to release free jsonform list item", th);
				}
			}
			LinearLayout containerLayout = (LinearLayout) convertView.findViewById(_viewConatinerLayoutID);
	        containerLayout.removeAllViewsInLayout();
		}

        if( attr._view == null )
        {
        	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// The view is inflated without a parent so it can be cached in the item and moved
    		// between rows.
    		attr._view = vi.inflate(attr._inflateViewID, null, false);
        }
        else
        {
        	try{
        		// The item's previous binding is released before convert runs again; catching
        		// Throwable means a failing release, even on an item without a converter, only
        		// logs.
        		attr._valueConverter.release(convertView, attr._view, attr._viewProps);
        	}catch(Throwable th){
        		Log.e(FreeJSonFormListAdapter.class.getName(), "fail to release free jsonform list item", th);
        	}
        	// A view can have only one parent, so the container that last held it is emptied
        	// before it is added to this row.
        	LinearLayout parentView = (LinearLayout)attr._view.getParent();
        	if( parentView != null )
        		parentView.removeAllViewsInLayout();
        }

		if( attr._valueConverter != null )
		{
			try{
				// A failing convert is logged and the view is still added, so the row shows
				// whatever state the view has.
				attr._valueConverter.convert(convertView, attr._view, attr._viewProps, position);
			}catch(Throwable th){
				Log.e(FreeJSonFormListAdapter.class.getName(), "fail to converting", th);
			}
		}

		LinearLayout containerLayout = (LinearLayout) convertView.findViewById(_viewConatinerLayoutID);
		containerLayout.addView(attr._view);
		// The tag lets the next reuse of this row find and release the item shown here.
		convertView.setTag(attr);
		
		return convertView;
	}
	
	public void safeNotifyDataSetChanged()
	{
		// Looper.myLooper() is null on a thread without a looper, which also differs from the main
		// looper, so the notify is posted to the main thread in that case too.
		if( Looper.myLooper() != getContext().getMainLooper() )
		{
			Handler uihandler = new Handler(getContext().getMainLooper());
			uihandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}
		else
		{
			notifyDataSetChanged();
		}
	}
}
