/*
 * Hosts a RecyclerView of mini cards, each showing a child fragment instantiated by reflection
 * from the item's "fragmentname". `onUpdateContents` reconciles `_items` against the incoming
 * "items" array by cardid: it removes missing cards from the end backwards, refreshes the cards it
 * keeps, then appends new cards. Each item's "updateInvoked" flag links the refresh pass to
 * binding. The refresh pass clears the flag and updates only visible holders, and an item bound
 * later with a cleared flag is updated at bind time. A freshly created fragment gets its first
 * update posted to `_fragOwnerHandler`, so it runs after the fragment transaction.
 */
package com.miletec.carcloud.fp;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.home.R;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.JSONHelper;
import com.miletec.carcloud.utils.ViewIDGenerator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrFragHomeCardComposite extends ScrFragHomeCommon {
	private final String TAG = getClass().toString();
	/**
	 * Kept across onCreateView calls, so the layout is inflated only once per fragment instance.
	 */
	protected View _contentsView = null;

	private boolean			trace = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the fragment; it
	 * defers first updates of new child fragments.
	 */
	private	Handler			_fragOwnerHandler = new Handler();
	protected ArrayList<JSONObject>	_items;

	protected RecyclerView					_recyclerView;
	protected HomeCardCompositeRecyclerViewAdapter  _listAdapter;

	private	boolean			_orientationVertical = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
			String cardviewType = getCreatingParams().optString("cardviewtype","raw"); //raw, card
			String orientationType = getCreatingParams().optString("orientation","horizontal"); //horizontal, vertical

		if(_contentsView==null){
			// A missing or zero "layoutID" falls back to the raw or card default chosen by
			// cardviewtype; an inflate failure falls back to the card layout.
			int	ILayoutID = getCreatingParams().has("layoutID")? getCreatingParams().optInt("layoutID",0) : 0;
			if(ILayoutID==0) ILayoutID = cardviewType.equals("raw")? R.layout.homefrag_composite_default_raw : R.layout.homefrag_composite_default_card; //레이아웃이 없는 경우, cardviewtype 레이웃설정..
			try{
				_contentsView = inflater.inflate(ILayoutID, container, false);
			}catch (Exception e){
				_contentsView = inflater.inflate(R.layout.homefrag_composite_default_card, container, false);
				e.printStackTrace();
			}
		}

		TextView tv = (TextView)_contentsView.findViewById(R.id.textview_title);
		if(tv!=null && getCreatingParams().has("title")) tv.setText(getCreatingParams().optString("title"));
		// The model list starts empty on every view creation, so cards appear only after the next
		// onUpdateContents.
		_items = new ArrayList<>();

		_recyclerView = (RecyclerView)_contentsView.findViewById(R.id.slide_recyclerView);
		_orientationVertical = orientationType.equals("vertical");
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext(),
					_orientationVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL,
					false
		);
		_recyclerView.setLayoutManager(layoutManager);

		_listAdapter = new HomeCardCompositeRecyclerViewAdapter() {   //anonymous home composite adapter..
			@Override
			public int getItemViewType(int position) {
				// Using the cardid hash as view type keeps holders from being recycled across
				// different cardids, except where two cardids share a hash.
				JSONObject item = _items.get(position);
				String cardid = item.optString("cardid", "none");
				return cardid.hashCode();
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View htCard = _orientationVertical ? inflater.inflate(R.layout.home_recyclerview_minicard_holder_vertical, parent, false) :
						inflater.inflate(R.layout.home_recyclerview_minicard_holder, parent, false);
				return new HomeMiniCardViewHolder(htCard);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				JSONObject item = _items.get(position);
				String cardid = item.optString("cardid", "none");
				boolean	invokeUpdate = false;
				HomeMiniCardViewHolder holder_mcv = (HomeMiniCardViewHolder) holder;

				// A recycled holder that carried another card has its old fragment removed before
				// a new one is added.
				if (holder_mcv.uiFrag != null) { //홀더에 새로운 프래그먼트가 들어오면, 기존것을 제거하고 새로 디자인한다
					if (!cardid.equals(holder_mcv.cardID)) {
						FragmentTransaction t = getChildFragmentManager().beginTransaction();
						t.remove(holder_mcv.uiFrag);
						t.commit();
						holder_mcv.uiFrag = null;
					}
				}
				if (holder_mcv.uiFrag == null) {
					ScrFragHomeCommon new_frag = null;
					// The named class must be a ScrFragHomeCommon with a public no-argument
					// constructor; any failure falls back to ScrFragHomeCardNoName.
					String fragmentPath = item.optString("fragmentname", "com.miletec.carcloud.fp.ScrFragHomeCardNoName");

					try {
						Class cls = Class.forName(fragmentPath);
						Object objFrag = cls.newInstance();
						new_frag = (ScrFragHomeCommon) objFrag;
					} catch (Exception e) {
						new_frag = new ScrFragHomeCardNoName();
					}

					JSONObject params = item.optJSONObject("params");
					Bundle bun = new Bundle();
					bun.putString("params", params != null ? params.toString() : null);
					bun.putBoolean("self_rendering", item.optBoolean("self_rendering"));
					new_frag.setArguments(bun);

					FragmentTransaction t = getChildFragmentManager().beginTransaction();
					// The container id is unique per holder (set in the holder constructor), so
					// each fragment is added to its own holder's container.
					t.add(holder_mcv.contentsViewGroup.getId(), new_frag); //added view
					t.commit();

					holder_mcv.cardID = cardid;
					holder_mcv.uiFrag = new_frag;
					invokeUpdate = true;
				}
				//다시 생성된 것들은 update contents 를 먼저 해야 한다

				if(invokeUpdate){ //새로 프래그가 만들어지면, view 디자인된 다음에 uc 가 호출되어야 한다. 아니면 예기치 못한 오류발생할 수 있다.
					// The flag is set before posting so that a refresh pass running first does not
					// also treat this item as pending; exceptions from the deferred update are
					// swallowed.
					try{item.put("updateInvoked",true);}catch(Exception e1){}

					_fragOwnerHandler.post(new ExRunnable2<ScrFragHomeCommon,JSONObject>(holder_mcv.uiFrag,item) {
						@Override
						public void run() {
							ScrFragHomeCommon uiFragment = getParam();
							JSONObject itemOnce = getParam2();

							if(trace) {
								String fragname = uiFragment.toString();
								Log.e(TAG, String.format("composite_create&update frag[%s]@item:%02d",
										fragname.substring(fragname.lastIndexOf(".")+1),-1
								));
							}
								try {
									uiFragment.onUpdateContents(itemOnce.optJSONObject("contents"));
								} catch (Exception e1) {
								}
						}
					});
				}else{
					// Same fragment reused: it is updated here only if a refresh cleared the flag
					// while the item was off-screen.
					if(item.optBoolean("updateInvoked",false)==false){
						if(trace){
							String fragname = holder_mcv.uiFrag.toString();
							Log.e(TAG,String.format("composite_update frag[%s]@item:%02d by pending updateInvoked:false",
									fragname.substring(fragname.lastIndexOf(".")+1),position
							));
						}

						try{
							item.put("updateInvoked",true);
							holder_mcv.uiFrag.onUpdateContents(item.optJSONObject("contents"));
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}

			}

			@Override
			public int getItemCount() {
				return _items.size();
			}

			@Override	//HomeCardCompostieRecyclerViewAdapter's
			public void notifyItemDataSetChangedAll(){
				// An empty list triggers nothing; otherwise the whole range 0..size-1 is
				// refreshed.
				int max=_items.size();
				if(max==0) return;

				notifyItemDataSetRangeChanged(0,max - 1);
			}

			public void	notifyItemDataSetRangeChanged(int fromItemPosition,int toItemPosition){
				try {
					// The first pass clears every flag so that items without a visible holder are
					// updated when they are next bound.
					for(int i=fromItemPosition;i<_items.size() || i<=toItemPosition ;++i) { //reset update flag
						try{_items.get(i).put("updateInvoked",false);}catch(Exception e){}
					}

					for(int i=fromItemPosition;i<_items.size() || i<=toItemPosition ;++i) { //update item
						// Only holders currently laid out are updated directly; their flag is set
						// so binding does not update them a second time.
						HomeMiniCardViewHolder vh = (HomeMiniCardViewHolder)_recyclerView.findViewHolderForLayoutPosition(i);
						if(vh==null) continue;

						JSONObject item = _items.get(i);
						item.put("updateInvoked",true);

						if(trace){
							String fragname = vh.uiFrag.toString();
							Log.e(TAG,String.format("composite_update frag[%s]@item:%02d,CardID:%s",
								fragname.substring(fragname.lastIndexOf(".")+1),i,vh.cardID
							));
						}
						try {
							vh.uiFrag.onUpdateContents(item.optJSONObject("contents"));
						}catch (Throwable e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		_recyclerView.setAdapter(_listAdapter);
		return _contentsView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onUpdateContents(JSONObject contents) {
		super.onUpdateContents(contents);

		JSONArray  model_arr = contents.optJSONArray("items");
		try {
			//remove view and model first, from the end
			for(int i=_items.size(),j=0;(++j)<=i;){
				JSONObject item = _items.get(i-j);
				if (!JSONHelper.hasJSONObject(model_arr, "cardid", item.optString("cardid"))) {
					//remove content view and model
					_items.remove(i-j);
					_listAdapter.notifyItemRemoved(i-j);
					Log.e(TAG,String.format("[Composite] notify item%d-'%s' removed ",i-j,item.optString("cardid")));
				}
			}

			Log.e(TAG,"[Composite] notify dataset changed all");
			_listAdapter.notifyItemDataSetChangedAll();

			// New cardids are appended in the model's order; each insert leads to a bind that
			// creates the fragment and posts its first update.
			for(int i=0; i<model_arr.length();++i){ //add non-existing item to the end..
				JSONObject itemNew = model_arr.optJSONObject(i);
				if(JSONHelper.hasJSONObject(_items,"cardid",itemNew.optString("cardid"))==false){
					_items.add(itemNew);
					_listAdapter.notifyItemInserted(_items.size() - 1);
					Log.e(TAG, "[Composite] notify item inserted " + _items.size());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Lets subclasses trigger the same refresh pass used after reconciliation.
	 */
	protected void notifyItemDataSetChangedAll(){
		_listAdapter.notifyItemDataSetChangedAll();
	}

	protected static class	HomeMiniCardViewHolder extends RecyclerView.ViewHolder {
		/**
		 * uiFrag and cardID record which child fragment currently lives in this holder, so binding
		 * can decide whether to reuse or replace it.
		 */
		public ScrFragHomeCommon	uiFrag = null;
		public String				cardID = null;
		public	ViewGroup		contentsViewGroup;

		public HomeMiniCardViewHolder(View itemView) {	//비어있는 아이템뷰
			super(itemView);
			contentsViewGroup =  (ViewGroup)itemView.findViewById(R.id.holder);
			// Every holder is inflated with the same R.id.holder, so each container needs its own
			// generated id for fragment transactions.
			contentsViewGroup.setId(ViewIDGenerator.generateViewId());
		}
	}
	/**
	 * Adds the refresh-all hook that the anonymous adapter implements and this fragment calls.
	 */
	private abstract static class HomeCardCompositeRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public abstract void notifyItemDataSetChangedAll();
	}

}
