/*
 * Hosts a vertical RecyclerView whose rows are the JSON objects in _items, each shown as either an
 * inflated layout or a child fragment chosen by that object's fields. The adapter built in
 * onCreateView reads itemid, uitype, fragmentname, layoutID and params from each object. It
 * builds, keeps or rebuilds the row's UI inside a holder container, then hands the result to the
 * empty hook methods that subclasses override. A CZRemoteUIExtendHelper created in onCreate binds
 * to the remote service across onStart, onResume and onStop, and calls back onResumeOnCZRemote.
 * That method caches vehicle properties once before forwarding to onResumeWithIServiceInterface.
 */
package com.miletec.carcloud.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miletec.carcloud.common.R;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ExRunnable2;
import com.miletec.carcloud.utils.ViewIDGenerator;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CZCommonRecyclerViewListFragment extends Fragment 
												implements CZRemoteUIExtendHelper.SafeRemoteBindingListener
{
	protected final String TAG = this.getClass().getSimpleName();
	
	LayoutInflater _inflater;
	
	/**
	 * Wired to the activity and this listener in onCreate, and destroyed and set to null in
	 * onDestroy.
	 */
	protected CZRemoteUIExtendHelper _czUIHelper = new CZRemoteUIExtendHelper();
	
	protected PullDownRecyclerView _recyclerView;
	protected LinearLayout _recyclerEmptyView;
	private RecyclerView.Adapter<RecyclerView.ViewHolder> _listAdapter;
	private View _rootView;
	private Animation _itemCreatingAnimation = null;
	
	/**
	 * Indexed directly by adapter position; created in onCreate and set to null in onDestroy, so
	 * getItemCount and binding rely on it being non-null between those calls.
	 */
	protected List<JSONObject> _items;
	/**
	 * A no-arg Handler is tied to the Looper of the thread that constructs the fragment; it is
	 * exposed through getOwnerHandler.
	 */
	private Handler _ownerHandler = new Handler();
	private SimpleDateFormat _dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private String _vehicleID;
	private String _queryServerAddr;
	/**
	 * Stays true until an onResumeOnCZRemote call completes without a RemoteException, and gates
	 * the one-time property reads there.
	 */
	private boolean _firstLoad = true;
	
	private String _devname;
	private int _devver;

	private boolean _drvstarted = false;

	protected boolean _manualControlScreenON = false;
	protected boolean _alwaysOnScreen  = false;
	
	private static final boolean traceHolderID = false;
	
	public CZCommonRecyclerViewListFragment() {
	}
	
	public View getRootView() { return _rootView; }
	public RecyclerView.Adapter<RecyclerView.ViewHolder> getListAdapter() { return _listAdapter; }
	public void setItemCreatingAnimation(Animation anim) { _itemCreatingAnimation = anim; } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_czUIHelper.create(getActivity(), this);
		// Light mode makes the helper skip registering and unregistering its message callback; it
		// is set here, before onStart binds, so it applies to the first connection.
		_czUIHelper.setLightMode(true);
		
		_items = new ArrayList<>();
	}
	
	@Override
	public void onDestroy() {
		try {
			if (_items != null) _items.clear();
			_items = null;
		} 
		catch (Exception ex) { ex.printStackTrace();  }
		
		
		// The finally drops the reference even when destroy throws.
		try { _czUIHelper.destroy(); } 
		catch (Exception ex) { ex.printStackTrace();  }
		finally { _czUIHelper = null; }
		
		super.onDestroy();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Uses the default list layout; a subclass that needs another layout calls the overload
		// below with its own layout ID.
		return  onCreateView(inflater, container, R.layout.default_recyclerview_list, savedInstanceState);
	}
	
	
	/**
	 * The given layout must contain views with the IDs recyclerView, recyclerEmptyView and
	 * puldownContainerView, and recyclerView must be a PullDownRecyclerView. The inflater is
	 * stored for inflating row layouts later, and the inflated root is returned and kept in
	 * _rootView.
	 */
	final protected View onCreateView(LayoutInflater inflater, ViewGroup container, int listLayoutID, Bundle savedInstanceState) {
		_inflater = inflater;
		
		View frag = inflater.inflate(listLayoutID, container, false);
		_rootView = frag;
		
		_recyclerView = frag.findViewById(R.id.recyclerView);
		_recyclerEmptyView = frag.findViewById(R.id.recyclerEmptyView);
		
	
		// TAG comes from getSimpleName, so lastIndexOf('.') is normally -1 and the substring
		// starts at 0, keeping the whole class name.
		AppHelper.attachDbgNameTag(getActivity(),frag, TAG.substring(TAG.lastIndexOf('.') + 1));
		
		LinearLayoutManager lmanager = new LinearLayoutManager(getActivity().getApplicationContext());
		lmanager.setOrientation(LinearLayoutManager.VERTICAL);
		
		// false tells RecyclerView that adapter changes may alter its own size, so it lays itself
		// out again when they happen.
		_recyclerView.setHasFixedSize(false);
		_recyclerView.setLayoutManager(lmanager);
		_recyclerView.setItemAnimator(new DefaultItemAnimator());
		
		View pdHeaderView = inflater.inflate(R.layout.default_panel_pdlist_empty_header, null, false);
		_recyclerView.setPullDownHeaderView((ViewGroup)frag.findViewById(R.id.puldownContainerView), pdHeaderView);
		
		_listAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>(){
			// Each new holder takes the current count as its holderID, so IDs run 0, 1, 2 in
			// creation order.
			private int viewHolderCreateCnt = 0;

		    // Create new views (invoked by the layout manager)
		    @Override
		    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
		        int holderID = viewHolderCreateCnt++;
		        
		        // The holder's itemView is the whole inflated row, while layouts and fragments go
		        // into its child with the ID holder.
		        View holderFragment = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_recyclerview_list_holder, parent, false);
		        
		        View viewHolder = holderFragment.findViewById(R.id.holder);
		        
		        // each holder container needs its own id so child fragments can be attached to it
		        viewHolder.setId(ViewIDGenerator.generateViewId());
		        
		        return  new ItemViewHolder(holderID, holderFragment, viewHolder);
		    }

		    // Replace the contents of a view (invoked by the layout manager)
		    @Override
		    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position ) {
		    	// position indexes _items directly, so _items must match what the adapter was last
		    	// notified of.
		    	JSONObject itemObj = _items.get(position);
		    	String itemID = itemObj.optString("itemid", "none");
		    	
		    	final ItemViewHolder holder =  (ItemViewHolder)viewHolder;
		    	
		    	// Set before any rebuild so onViewDetachedFromWindow can pass the last bound
		    	// object to onDetachContents.
		    	holder.setItemObj(itemObj);
		    	
		        // bindAfterCreation marks UI built during this call. sameObj marks existing UI
		        // that was kept; it stays false for a fresh holder, and that is what lets the
		        // creation animation play.
		        boolean bindAfterCreation = false;
		        boolean sameObj = false;
		        
		        switch(holder.getUIType()) {
		        case ItemViewHolder.CTYPE_VIEW :
		        	// A view row is kept when the item's layoutID equals the one it was inflated
		        	// from. Otherwise onDestroyContents runs, the container's children are removed
		        	// and the holder is reset. Example: a holder built from layout A and bound to
		        	// an item with layout B is torn down and re-inflated from B below.
		        	if ((holder.uiView != null) && (itemObj.optInt("layoutID") != holder.uiViewLayoutID)) {
		        		onDestroyContents(holder.uiView);
		        		
		        		((ViewGroup)holder.holderView).removeAllViews();
		        		holder.clearUI();		        		
		        	}
		        	else {
		        		sameObj = true;
		        	}
		        	
		        	break;
		        	
		        case ItemViewHolder.CTYPE_FRAGEMENT :
		        	Fragment holderFrag = holder.uiFrag;
		        	// A fragment row is kept only while the item's itemid matches the one it was
		        	// created for; otherwise the old fragment is removed and the holder is reset.
		        	// The commit runs asynchronously, as does the add below.
		        	if ((holder.uiFrag != null) && (!itemID.equals(holder.itemID))) {
		        		FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			            trans.remove(holderFrag);
			            trans.commit();
			            holder.clearUI();
		        	}
		        	else {
		        		sameObj = true;
		        	}
		        	break;
		        }
		        
		        // Reached by fresh holders and by those just reset; uitype "fragment" selects a
		        // child fragment, and any other value selects a layout by layoutID.
		        if (holder.getUIType() == ItemViewHolder.CTYPE_NOTDEFINED) {
		        	String itemUIType = itemObj.optString("uitype", "none");
		        	if (itemUIType.equals("fragment")) {
				        Fragment createdFrag = null;
		        		if ((itemObj != null) && (itemObj.optString("uitype", "none").equals("fragment"))) {
		        			// fragmentname must name a class with a public no-arg constructor. If
		        			// loading, creating or casting it fails, a plain empty Fragment is
		        			// used instead. With no fragmentname, nothing is created and the
		        			// holder stays not defined.
		        			String className = itemObj.optString("fragmentname", null);
		        			if (className != null) {
		        				try {
									Class<?> fragCls = Class.forName(className);
						        	Object fragmentInstance = fragCls.newInstance();
						        	createdFrag = (Fragment)fragmentInstance;
								} 
		        				catch (Exception e) {
		        					e.printStackTrace();
									createdFrag = new Fragment();
								}
		        			}
		        			
		        		}
		        		
				        if (createdFrag != null) {
				        	// The item's params object is passed as a JSON string under the
				        	// argument key params, or as null when it is absent.
				        	JSONObject fragParams = itemObj.optJSONObject("params");
				        	Bundle args = new Bundle();
				        	args.putString("params", (fragParams == null) ? null: fragParams.toString());
				        	createdFrag.setArguments(args);
				        	
				        	FragmentTransaction trans = getChildFragmentManager().beginTransaction();
				            trans.add(holder.holderView.getId(), createdFrag);
				            trans.commit();
				            // Records the fragment and the itemid that the reuse check above
				            // compares against.
				            holder.setUI(createdFrag, itemID);
				            
				            bindAfterCreation = true;
				        }
		        	}
		        	else {
		        		// A layoutID of 0, or a missing one, means no UI: the holder stays not
		        		// defined and nothing is bound.
		        		int layoutID = itemObj.optInt("layoutID", 0);
		        		if (layoutID != 0) {
		        			// With attachToRoot true, inflate returns the container itself, so
		        			// uiView and the view given to onCreateContents are the holder
		        			// container with the new layout inside.
		        			View createdView = _inflater.inflate(layoutID, (ViewGroup)holder.holderView, true);
		        			holder.setUI(createdView, itemID, layoutID);
		        			onCreateContents(createdView);
		        			
		        			bindAfterCreation = true;
		        		}
		        	}
		        }
		        	
		        // A fragment just created is bound on a later pass, while an existing one is bound
		        // now; view rows are always bound at once.
		        switch (holder.getUIType()) {
		        	case ItemViewHolder.CTYPE_FRAGEMENT:
			        	if (bindAfterCreation) {
			        		// the new fragment is only attached after the commit runs, so bind on a later pass
			        		new Handler().post(new ExRunnable2<Integer, JSONObject>(holder.holderView.getId(),itemObj)
			        		{
			        			@Override
			        			public void run() {
			        				// getParam is the container ID and getParam2 the item captured
			        				// at bind time, so the posted call binds the object that
			        				// caused the creation even if the holder is rebound first.
			        				Fragment handlerFrag = getChildFragmentManager().findFragmentById(getParam());
			        				if (handlerFrag == null)
			        					handlerFrag = getChildFragmentManager().findFragmentById(getParam());
			        				
			        	        	JSONObject itemObj = getParam2();
			        	        	onBindContentsOnUIFragment(handlerFrag, itemObj);
			        			}
			        		});
			            }
			        	else {
		        			onBindContentsOnUIFragment(holder.uiFrag, itemObj);
			        	}
			        	onBindContentsOnUIView(holder.uiView, itemObj);
		        		break;
		        	case ItemViewHolder.CTYPE_VIEW:
		        		onBindContentsOnUIView(holder.uiView , itemObj);
		        		break;
		        }
		        
		        // Plays only for newly built or rebuilt content, never when an existing view or
		        // fragment was kept.
		        if ((!sameObj)  &&
			        (_itemCreatingAnimation != null) && (holder != null) ) 
					holder.itemView.startAnimation(_itemCreatingAnimation);
		    }

		    // Return the size of your dataset (invoked by the layout manager)
		    @Override
		    public int getItemCount() {
		       return _items.size();
		    }
			
		    @Override
		    public int getItemViewType(int position) { 
		    	// The view type is the hash of itemid, so RecyclerView reuses a holder only
		    	// between items whose itemid hashes match; all items without an itemid share the
		    	// hash of "none".
		    	return _items.get(position).optString("itemid", "none").hashCode(); 
		    }


			@Override
			public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		    	super.onViewAttachedToWindow(holder);
				onAttachContents(holder.itemView);
			}
			

		    @Override
		    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		    	super.onViewDetachedFromWindow(holder);
		    	ItemViewHolder ihd = (ItemViewHolder)holder;
		    	onDetachContents(holder.itemView, ihd.getItemObj());
		    }
		};

		_recyclerView.setAdapter(_listAdapter);

		return frag;
	}
	
	
	/**
	 * Empty hooks for subclasses. Attach and detach follow the row's window attachment, create and
	 * destroy cover inflated view rows only, and the bind hooks run on every bind.
	 */
	public void onAttachContents(View holderView) { }
	public void onDetachContents(View holderView, JSONObject itemObj) { }
	
	public void onCreateContents(View holderView)  { }
	public void onDestroyContents(View holderView)  {  }
	public void onBindContentsOnUIView(View holderView, JSONObject itemObj) { }
	public void onBindContentsOnUIFragment(Fragment holderFragment, JSONObject itemObj) { }



	@Override
	public void onStart() {
		super.onStart();
		// The helper binds on start and unbinds on stop. On resume it calls onResumeOnCZRemote at
		// once, or else when the service connects.
		_czUIHelper.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		_czUIHelper.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		_czUIHelper.onResume();
	}

	public ICruzplusService getCZService() {
		return _czUIHelper.getIService();
	}
	
	public Handler getOwnerHandler() { return _ownerHandler; }

	/**
	 * Final, so the one-time property caching always runs; subclasses override
	 * onResumeWithIServiceInterface instead. A RemoteException skips the forward and leaves
	 * _firstLoad true, so the reads are retried on the next resume.
	 */
	@Override
	public final void onResumeOnCZRemote(ICruzplusService iService) {
		try {
			
			if (_firstLoad) {
				_vehicleID  = iService.getSyncedServerProperty("vehicle", "vehicleid");
				_queryServerAddr = iService.getCfgStringProperty("cfg.query_addr");
				
				String dver = iService.getSyncedServerProperty("vehicle", "dver");
				if (dver != null)
					try { _devver = Integer.parseInt(dver); }
					catch (NumberFormatException ex) { _devver = 0; }
				else 
					_devver = 0;
				
				_devname = iService.getSyncedServerProperty("vehicle", "devname");
				
				// Sets _devver again from the same property, so this result is the one that
				// remains. parseInt throws on a null or non-numeric dver, which gives 100: "12"
				// gives 12, and a missing dver gives 100.
				try {
					_devver  = Integer.parseInt( iService.getSyncedServerProperty("vehicle", "dver") );
				}
				catch (Exception ex) { _devver = 100; }
				
				_firstLoad = false;
				
				onResumeWithIServiceInterface(iService, true);
				
			}
			else 
				onResumeWithIServiceInterface(iService, false);

		} catch (RemoteException e) { e.printStackTrace(); }
    }
	
	/**
	 * Reached through the helper's runnable on the UI thread on each resume with a bound service;
	 * firstTime is true only for the call that also cached the vehicle properties.
	 */
	public void onResumeWithIServiceInterface(ICruzplusService iService, boolean firstTime) 
	{ 
	}

	@Override
	public ICruzplusService getIService() {
		return _czUIHelper.getIService();
	}
	
	public void onCZEventLinked() { }
	public void onCZEventUnlinked() { }

	public void onCZEventDrivingStart() { }
	public void onCZEventDrivingStop() { }
	
	
	@Override
	public void onReceiveCZRemoteMsg(int msgType, String msg) {
		
		// Message types other than the four below are ignored.
		switch (msgType)
		{
		case 1: // linked
			onCZEventLinked();
			break;
		case 2: // unlinked
			onCZEventUnlinked();
			break;
			
		case 7: // driving start
			onCZEventDrivingStart();
			break;
			
		case 8: // driving stop
			onCZEventDrivingStop();
			break;
		}
	}
	
	
	/**
	 * True before the first successful property load, or when the service reports no vehicleid.
	 */
	public boolean hasNoDevice() { 
		return _vehicleID == null;
	}
	
	/**
	 * Keeps per-row UI state across rebinds. uiType says whether the container holds an inflated
	 * view, a child fragment or nothing yet. itemID and uiViewLayoutID are the keys the adapter
	 * compares when deciding to keep or rebuild that UI.
	 */
	protected static class ItemViewHolder extends RecyclerView.ViewHolder {
		public static final int CTYPE_NOTDEFINED = 0;
		public static final int CTYPE_VIEW = 1;
		public static final int CTYPE_FRAGEMENT = 2;
		
		private int holderID;
		private View holderView;
		public JSONObject itemObj;
		
		private int uiType = CTYPE_NOTDEFINED; 
		public View uiView;
		public Fragment uiFrag;
		public String itemID;
		/**
		 * 0 means no layout, matching the adapter's treatment of a layoutID of 0.
		 */
		public int uiViewLayoutID = 0; 
				
		public ItemViewHolder(int holderID, View holderViewFragment, View holdrViewContainer) {
			super(holderViewFragment);
			this.holderID = holderID;
			this.holderView = holdrViewContainer;
		}
		
		public void setUI(Fragment uiFrag, String itemID) {
			this.uiFrag = uiFrag; 
			this.uiType = CTYPE_FRAGEMENT;
			this.itemID = itemID;
		}
		
		public void setUI(View uiView, String itemID, int layoutID) { 
			this.uiView = uiView;
			this.uiType = CTYPE_VIEW;
			this.itemID = itemID;
			this.uiViewLayoutID = layoutID;
		}
		
		/**
		 * itemID is left unchanged; it is read only for fragment rows, and both setUI methods
		 * overwrite it.
		 */
		public void clearUI() {
			this.uiView = null; 
			this.uiFrag = null; 
			this.uiType = CTYPE_NOTDEFINED;
			this.uiViewLayoutID = 0;
		}
		
		public int getUIType()  { return uiType; }
		public int getHolderID() { return holderID; }
		public View getHolderView() { return holderView; }

		public JSONObject getItemObj() { return itemObj; }
		public void setItemObj(JSONObject itemObj) { this.itemObj = itemObj; }

	};
	
}
