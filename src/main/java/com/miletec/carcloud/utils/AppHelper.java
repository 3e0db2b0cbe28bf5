/*
 * Gathers static Android helpers used across the app: window and screen sizing, status bar
 * styling, view lookup and measurement, dialogs and toasts shown from any thread, orientation
 * locking, text file reading and writing, image cache pruning, permission checks, and small date
 * and JSON utilities. The dialog helpers post their UI work to the main thread through
 * runOnUiThread. They pass results back through an ObjHolder or SyncStatusObj that the calling
 * thread waits on, so a background caller receives either the created dialog or the pressed
 * button. The service lookups build on queryExplicitServiceIntents, which turns PackageManager
 * matches into explicit intents. The class has no static fields, so calls share no state.
 */
package com.miletec.carcloud.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.common.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class AppHelper {
    /**
     * Two-slot holder passed between a calling thread and a UI-thread runnable; the dialog helpers
     * also use the holder itself as the monitor for wait and notify. Only the first slot can be
     * replaced after construction, which is where the runnable stores the dialog it builds.
     */
    protected static class ObjHolder<T, T2> {
        private T _param;
        private T2 _param2;

        public ObjHolder(T obj, T2 obj2) { _param = obj; _param2 = obj2;}
        public T getParam() { return _param; }
        public T2 getParam2() { return _param2; }
        public void setParam(T obj) { _param = obj; }
    }
    
    /**
     * Base for anonymous click listeners that need one value captured at construction, kept in
     * _param for onClick to read.
     */
    private static abstract class DialogOnClickListener<T> implements DialogInterface.OnClickListener {
        protected T _param;
        public DialogOnClickListener(T obj) { _param = obj; }
    }
    
    /***
     * intent 요청에 대한 서비스를 찾아 해당 Intent 를 돌려줌
     */
    public static Intent findServiceIntent(Context ctx, String action, String divisionPkgName) {
        // Stays null when nothing matches, so callers get null both when no service handles the
        // action and when no match comes from the requested package.
        Intent serviceIntent = null;
        Intent[] serviceIntentArr = queryExplicitServiceIntents(ctx, action);

        if (serviceIntentArr != null) {
            // With no package filter the first match is taken; queryExplicitServiceIntents returns
            // either null or a non-empty array, so index 0 exists here.
            if (divisionPkgName == null) {
                serviceIntent = serviceIntentArr[0];
            } else {
                for (int i = 0; i < serviceIntentArr.length; i++) {
                    // Compares against the package of each explicit component and returns the
                    // first match in PackageManager order.
                    if (serviceIntentArr[i].getComponent().getPackageName().equals(divisionPkgName))
                        return serviceIntentArr[i];
                }
            }
        }

        return serviceIntent;
    }

    public static Rect getActivityBounds(Activity activity) {
        Rect activityBounds = new Rect(0, 0, 0, 0);

        // From API 30, usable size is the current window bounds minus the system bar insets,
        // ignoring whether the bars are visible; e.g. 1080x2400 with top 80 and bottom 130 insets
        // gives right 1080 and bottom 2190.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            final Insets insets = metrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            activityBounds.right = metrics.getBounds().width() - insets.left - insets.right;
            activityBounds.bottom = metrics.getBounds().height() - insets.bottom - insets.top;
        } else {
            // Before API 30 the full default display size is used, with no inset subtraction, so
            // results differ between the two branches on the same device.
            activityBounds.bottom = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            activityBounds.right = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }

        return activityBounds;
    }

    public static Rect getScreenWindowBounds(Activity activity) {
        Rect windowBounds;

        // Unlike getActivityBounds, no insets are removed on either branch, so this is the whole
        // window or display area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            windowBounds = metrics.getBounds();
        } else {
            windowBounds = new Rect(0, 0, 0, 0);
            windowBounds.bottom = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            windowBounds.right = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        }

        return windowBounds;
    }

    public static Intent[] queryExplicitServiceIntents(Context ctx, String action) {
        final PackageManager pm = ctx.getPackageManager();
        final Intent queryIntent = new Intent(action);
        // Flags 0 means no extra match filtering; every service declaring an intent filter for the
        // action is returned.
        final List<ResolveInfo> queryInfo = pm.queryIntentServices(queryIntent, 0);

        if (queryInfo != null) {
            final int count = queryInfo.size();

            // An empty match list falls through to return null, so callers never receive a
            // zero-length array.
            if (count != 0) {
                final ArrayList<Intent> resolveList = new ArrayList<Intent>();
                Intent[] results = null;

                try {
                    for (int i = 0; i < count; i++) {
                        final ResolveInfo resolveInfo = queryInfo.get(i);
                        final String packageName = resolveInfo.serviceInfo.packageName;
                        final String className = resolveInfo.serviceInfo.name;

                        // Each match becomes an explicit intent naming the exact package and
                        // class, which Context.bindService and startService accept without the
                        // implicit-intent restriction.
                        final ComponentName component = new ComponentName(packageName, className);
                        final Intent item = new Intent().setComponent(component);
                        resolveList.add(item);
                    }

                    results = new Intent[resolveList.size()];
                    resolveList.toArray(results);
                } finally {
                    resolveList.clear();
                    queryInfo.clear();
                }

                return results;
            }
        }

        return null;
    }

    public static Intent findExplicitServiceIntent(Context ctx, String action, String packageName) {
        Intent[] intentList = queryExplicitServiceIntents(ctx, action);

        if (intentList != null) {
            for (int i = 0; i < intentList.length; i++) {
                // packageName must be non-null because equals is called on it; a null argument
                // throws NullPointerException once any service matches.
                if (packageName.equals(intentList[i].getComponent().getPackageName()))
                    return intentList[i];
            }
        }

        return null;
    }
     
    /**
     * Activity 의 전체화면을 사용할 수 있도록 함.
     * @param act				화면전체사용을 하려는 Activity
     */
    @SuppressWarnings("deprecation")
    public static void useExpandScreen(Activity act)
    {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decor, so content can be
        // drawn beneath the status and navigation bars.
        act.getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS );
    }
    
    public static void attachDbgNameTagOnView(Context ctx, ViewGroup vg, String name)
    {
    }
    
    public static void attachDbgNameTag(Context ctx, View v, String name)
    {
    	// The cast throws ClassCastException when v is not a ViewGroup.
    	attachDbgNameTagOnView(ctx, (ViewGroup)v, name);
    }
    
    /**
     * Scales by densityDpi relative to the 160 dpi baseline and truncates toward zero; e.g. 16 dp
     * at 480 dpi gives 16 * 3.0 = 48 px.
     */
    public static int convertDpToPx(Context ctx, float value)
    {
    	Resources resource = ctx.getResources();
    	DisplayMetrics matric = resource.getDisplayMetrics();
    	int res = (int)(value * (matric.densityDpi / 160f));
    	return res;
    }
    
    /**
     * Inverse of convertDpToPx using the float density factor, with no rounding; e.g. 48 px at
     * density 3.0 gives 16.0 dp.
     */
    public static float convertPxToDP(Context ctx, int pixel)
    {
    	Resources resource = ctx.getResources();
    	DisplayMetrics matric = resource.getDisplayMetrics();
    	
    	return (pixel / matric.density);
    }
    
    public static View findViewByID(View parent, int parentID, int targetID)
    {
        // Looking up the container first limits the target search to that subtree, which matters
        // when several included layouts reuse targetID.
        View v = parent.findViewById(parentID);
        if (v == null) return null;
        
        return v.findViewById(targetID);
    }
    
	public static void setNotiBarColor(Activity act, int color)
	{
		// On API 21 and later the window paints the status bar itself; setStatusBarColor only
		// takes effect when translucent status is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
		// set, so the order of these three calls matters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = act.getWindow();
			
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
		else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
		{
			setTranslucentStatus(true, act);
			
			SystemBarTintManager tintManager = new SystemBarTintManager(act);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
			tintManager.setStatusBarAlpha(200);
		}
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(boolean isOn, Activity _act)
	{
		// The attributes are edited and then handed back through setAttributes, because changing
		// the flags field alone does not update the window.
		Window w = _act.getWindow();
		WindowManager.LayoutParams winparam = w.getAttributes();
		
		if (isOn)
	    	winparam.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
	    else
	    	winparam.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		
	    w.setAttributes(winparam);
	}
	
	/**
	 * Status Bar 와 NavigationBar 를 고려하여 view 에 padding 을 준다. 이는 Statusbar, navigationbar 가 겹치는 case 를 회피하기 위함이다.
	 * 
	 * @param act
	 * @param v
	 */
	public static void setInsertPadding(Activity act, View v)
	{
		// Padding is taken from SystemBarTintManager's config, so content sits below the status
		// bar and clear of a right or bottom navigation bar; left padding is always 0.
		SystemBarTintManager tintManager = new SystemBarTintManager(act);
		SystemBarTintManager.SystemBarConfig cfg = tintManager.getConfig();
		v.setPadding(0, cfg.getPixelInsetTop(true), cfg.getPixelInsetRight(), cfg.getPixelInsetBottom());	
	}
	
	/**
	 * 리스트의 높이를 스크롤 없이 보여지도록 ListView 의 adapter 를 참조하여 Fit 하게 높이를 재계산 해준다.
	 * @param listView
	 */
	public static void updateListViewHeightBasedOnChildren(ListView listView) 
	{
	    // Requires an adapter and existing layout params on the ListView; without an adapter it
	    // returns and leaves the height unchanged.
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    int totalHeight = 0;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	    	// Passing null as convertView inflates a fresh row each time, so the measurement does
	    	// not disturb rows the ListView is displaying.
	    	View tempView = listAdapter.getView(i, null, listView);
	    	// Measures each row at exactly the list's width with unbounded height, so wrapped text
	    	// gives its real height.
	    	tempView.measure(MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	    	
	    	// A zero measured width usually means the ListView has not been laid out yet (getWidth
	    	// is 0); the row is then measured again with spec 0, which is UNSPECIFIED in both
	    	// directions.
	    	if (tempView.getMeasuredWidth() == 0) {
	    		tempView.measure(0, 0);
	    		tempView.getMeasuredWidth();
	    	}
	    	
	        totalHeight += tempView.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Adds one divider between each pair of rows; e.g. three rows of 100 px with a 2 px
	    // divider give 300 + 2 * 2 = 304 px.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    // Setting new layout params alone does not re-measure the parents, so requestLayout forces
	    // the new height to take effect.
	    listView.requestLayout();
	}
	
	/**
	 * 대상 TextView 가 존재하는 경우에만 텍스트를 설정함.
	 */
	public static void safeUISetText(View v, int targetResID, String text)
	{
		// The found view must be a TextView; a view of another type with this id throws
		// ClassCastException, while a missing id is ignored.
		TextView tv = (TextView)v.findViewById(targetResID);

		if (tv != null)
			tv.setText(text);
	}
	
	/**
	 * 대상 TextView 가 존재하는 경우에만 html 텍스트를 설정함.
	 */
	public static void safeUISetHtml(View v, int targetResID, String html)
	{
		TextView tv = (TextView)v.findViewById(targetResID);

		// The HTML is converted to styled Spanned text before being set, so tags such as b or br
		// render rather than showing as text.
		if (tv != null)
			tv.setText(Html.fromHtml(html));
	}
	
	/**
	 * activity 가 null 인 경우 무시하고, 아니면 runOnUiThread 로 수행함
	 * 
	 * @param act
	 * @param r
	 */
	public static void safeRunOnUiThread(Activity act, Runnable r)
	{
		// Handy for callbacks that may outlive their Activity; when the Activity is on the UI
		// thread, runOnUiThread runs r at once rather than queuing it.
		if (act == null) return;
		act.runOnUiThread(r);
	}
	
	/**
	 * handler 가 null 인 경우 무시하고, 아니면 handler 에 post 함
	 * 
	 * @param handler
	 * @param r
	 */
	public static void safePostRunOnHandler(Handler handler, Runnable r)
	{
		if (handler == null) return;
		handler.post(r);
	}
	
	public static void safePostRunOnHandler(Handler handler, Runnable r, long delay)
	{
		// Same null guard as the two-argument version, with delay in milliseconds before r runs on
		// the handler's thread.
		if (handler == null) return;
		handler.postDelayed(r, delay);
	}
	
	/**
	 * 입력된 Drawable 를 기준으로 지정된 container 의 메인 area 상에서 이미지의 비율을 유지한 최대 영역의 사이즈를 기준으로 높이를 계산한 후 TextView 의 DrawableLeft 를 할당함.
	 * TextView 의 drawable 은 edittext 와 비교할때 큰 사이즈에 랜더링된다는 단점이 있기 때문에 통일성 있는 higeht 를 기준으로 만들기 위해 이러한 로직을 사용하기로 함.
	 * 
	 * @param tv
	 * @param g
	 * @param baseHeight
	 */
	public static void setTextViewDrawableStart(TextView tv, Drawable g, int baseHeight) {

		// The scaled width keeps the drawable's aspect ratio at the given height.
		int intrinsicHeight = g.getIntrinsicHeight();
		int intrinsicWidth = g.getIntrinsicWidth();
		
		// A zero intrinsic height would be the divisor below, so the method stops before setting
		// any drawable.
		if( intrinsicHeight == 0) {
			Log.w( "setTextViewDrawable...", String.format( "warning : bad intrinsic height of g : ", intrinsicHeight ));
			return;
		}
		
		if( intrinsicWidth == 0) {
			Log.w( "setTextViewDrawable...", String.format( "warning : bad intrinsic width of g : ", intrinsicWidth ));
		}
		
		// A zero baseHeight is only logged; the drawable is then bounded to 0x0 and is effectively
		// invisible.
		if( baseHeight == 0) {
			Log.w( "setTextViewDrawable...", String.format( "warning : bad baseheight  of g : ", baseHeight ));
		}

		// Width = intrinsicWidth * baseHeight / intrinsicHeight, computed in double and truncated;
		// e.g. a 48x64 drawable at baseHeight 32 gets width 24.
		double fitWidth = (double)g.getIntrinsicWidth() * (double)baseHeight / (double)intrinsicHeight;
		int fitWidth_intVal = (int)fitWidth;

		// setCompoundDrawables draws with the drawable's current bounds, unlike
		// setCompoundDrawablesWithIntrinsicBounds, so setBounds must come first.
		g.setBounds(0, 0, fitWidth_intVal, baseHeight);
		tv.setCompoundDrawables(g, null, null, null);
	}
	
	public static AlertDialog showSafeAlertDialog(Activity act, String title, String msg, Runnable SelectRunnable)
	{
		// Builds and shows a one-button, non-cancelable dialog on the UI thread and returns it to
		// the calling thread; a null Activity returns null without showing anything.
		if (act == null) return null;
		
		// The holder starts with no dialog; the runnable fills the first slot, and the Activity in
		// the second slot is the dialog's context.
		final ObjHolder<AlertDialog, Activity> returnObjHolder = new ObjHolder<AlertDialog, Activity>(null, act);
		
		//async 작업에서 아래의 user interfaces 에 해당하는 method 가 호출될 필요가 있음.
		act.runOnUiThread(new ExRunnable4<ObjHolder, String, String, Runnable>(returnObjHolder, title, msg, SelectRunnable)
		{
			@Override
			public void run()
			{
				final ObjHolder objHolder = getParam();
				// Passing null for the ok label makes _buildAlertDialog use the system OK string,
				// and a null cancel label leaves out the negative button.
				final AlertDialog dlg = _buildAlertDialog((Context)objHolder.getParam2(), getParam2(),  getParam3(), null, getParam4(), null, null);
				objHolder.setParam(dlg);
				
				// notify is called while holding the holder's monitor, which Object.notify
				// requires, and it wakes a caller waiting below.
				synchronized (objHolder)
				{
					objHolder.notify();
				}
				
				// The dialog is handed back before show is attempted, so the caller still receives
				// it even if show throws, for example when the Activity's window is already gone.
				try { dlg.show(); } catch (Exception e) { e.printStackTrace(); }
			}
			
		});
		
		try
		{
			// The null check inside the lock skips the wait when the runnable has already run,
			// which is the case when this is called on the UI thread, because runOnUiThread then
			// runs it at once.
			synchronized (returnObjHolder) {
				if (returnObjHolder.getParam() == null)
					returnObjHolder.wait(2000);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return returnObjHolder.getParam();
	}
	
	public static AlertDialog showSafeAlertDialog(Activity act, String title, String msg, Runnable okRunnable, String cancel, Runnable cancelRunnable)
	{
		// Delegates with a null ok label, so the positive button shows the system OK text.
		return showSafeAlertDialog(act, title, msg, null, okRunnable, cancel, cancelRunnable);
	}
	
	/**
	 * Same handshake as the four-argument version, but with labelled OK and optional cancel
	 * buttons; each button runs its runnable before closing the dialog.
	 */
	public static AlertDialog showSafeAlertDialog(Activity act, String title, String msg, String ok, Runnable okRunnable, String cancel, Runnable cancelRunnable)
	{
		if (act == null) return null;
		
		final ObjHolder<AlertDialog, Activity> objHolder = new ObjHolder<AlertDialog, Activity>(null, act);
		
		act.runOnUiThread(new ExRunnable3<ObjHolder, Runnable, Runnable>(objHolder, okRunnable, cancelRunnable)
		{
			@Override
			public void run()
			{
				final ObjHolder<AlertDialog, Activity> objHolder = getParam();
				final Runnable okRunnable = getParam2();
				final Runnable cancelRunnable = getParam3();
				// title, msg, ok and cancel are read straight from the effectively final method
				// parameters, while the runnables come through getParam2 and getParam3.
				final AlertDialog dlg = _buildAlertDialog(act, title, msg, ok, okRunnable, cancel, cancelRunnable);
				objHolder.setParam(dlg);
				
				synchronized (objHolder)
				{
					objHolder.notify();
				}
				
				try { dlg.show(); } catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		try
		{
			synchronized (objHolder) {
				if (objHolder.getParam() == null)
					objHolder.wait(2000);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return objHolder.getParam();
	}
	
	/**
	 * Blocks until the user presses a button and returns 1 for the positive button, 0 for the
	 * negative button and 2 for the neutral button. It must not be called on the UI thread, since
	 * the dialog is shown by a runnable posted there and this thread waits on syncObj with no
	 * timeout.
	 */
	public static int showSyncedAlertDialog(Activity act, String title, String msg, String ok, String cancel, String medium)
	{
		final SyncStatusObj syncObj = new SyncStatusObj();
		// Starts at 0, so the value returned matches the negative button unless a handler stores 1
		// or 2.
		final IntValueHolder result = new IntValueHolder(0);
		
		final ObjHolder<SyncStatusObj, IntValueHolder> objHolder = new ObjHolder<SyncStatusObj, IntValueHolder>(syncObj, result);
		
		new DialogOnClickListener<ObjHolder>(objHolder) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				@SuppressWarnings("unchecked")
				final ObjHolder<SyncStatusObj, IntValueHolder> param = (ObjHolder<SyncStatusObj, IntValueHolder>)_param;
				final SyncStatusObj syncObj = param.getParam();
				
				synchronized (syncObj)
				{
					if (which == DialogInterface.BUTTON_POSITIVE) {
						param.getParam2().set(1);
					} else if (which == DialogInterface.BUTTON_NEUTRAL) {
						param.getParam2().set(2);
					} else {
						param.getParam2().set(0);
					}
					
					syncObj.changeNotifyStatus(true);
					syncObj.notify();
				}
			}
		};
		
		act.runOnUiThread(new ExRunnable<ObjHolder>(objHolder)
		{
			
			// Set at the start of run so the button listeners created inside run can reach the
			// shared status object and result.
			private ObjHolder<SyncStatusObj, IntValueHolder> _objHolder;
			
			@Override
			public void run()
			{
				_objHolder = (ObjHolder<SyncStatusObj, IntValueHolder>)getParam();
				
				//cancel 값은 강제로 set 하지 않는다.
				final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(act)
			    .setTitle(title)
			    .setMessage(msg)
			    .setCancelable(false)
			    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        	
			        	final SyncStatusObj syncObj = _objHolder.getParam();
						
						synchronized (syncObj)
						{
							// This listener is registered only on the positive button, which
							// Android calls with BUTTON_POSITIVE, so it stores 1.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								_objHolder.getParam2().set(1);
							} else if (which == DialogInterface.BUTTON_NEUTRAL) {
								_objHolder.getParam2().set(2);
							} else {
								_objHolder.getParam2().set(0);
							}
							
							// The status flag is set before notify so a caller that has not yet
							// started waiting sees it and skips the wait instead of sleeping
							// forever.
							syncObj.changeNotifyStatus(true);
							syncObj.notify();
						}
			        }
			    });
				
				// A null cancel label leaves out the negative button, and a null medium label
				// leaves out the neutral button, so the dialog can have one to three buttons.
				if (cancel != null)
				{
					dlgBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	dialog.dismiss();
				        	
				        	final SyncStatusObj syncObj = _objHolder.getParam();
				        	
							synchronized (syncObj)
							{
								_objHolder.getParam2().set(0);
								
								syncObj.changeNotifyStatus(true);
								syncObj.notify();
							}
				        }
				    });
				}
				
				if (medium != null)
				{
					dlgBuilder.setNeutralButton(medium, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							final SyncStatusObj syncObj = _objHolder.getParam();
							
							synchronized (syncObj)
							{
								_objHolder.getParam2().set(2);
								
								syncObj.changeNotifyStatus(true);
								syncObj.notify();
							}
						}
					});
				}
				
			    // The dialog is not cancelable, so the only ways to release the waiting caller are
			    // the buttons added above.
			    final AlertDialog alert = dlgBuilder.create(); 
				
				try { alert.show(); } catch (Exception e) { e.printStackTrace(); }
			}
		});

		synchronized (syncObj)
		{
			// Checks the flag under the lock so a button pressed before this point is not missed.
			if (!syncObj.notifyStatus())
				try { syncObj.wait(); } catch (Exception e) {}
		}
		
		return result.value();
	}
	
	public static int showSyncedAlertDialog(Activity act, String title, String msg)
	{
		// Single-button form using the system OK label; a press returns 1.
		return showSyncedAlertDialog(act, title, msg, act.getString(android.R.string.ok), null, null);
	}
	
	/**
	 * activity 안쪽에서 동적으로 ProgressDialog 를 생성해 내는데 이때의 UI 접근이 safe 하게 리턴값을 내주기 위해 custom 하게 구현함
	 * @param act
	 * @return
	 */
	public static ProgressDialog showSafeProgressDialog(Activity act, String msg)
	{
		if (act == null) return null;
		
		// A null message falls back to a string resource, so the dialog never shows empty text.
		final String conv_msg = (msg == null) ? act.getString(R.string.alarmdlg_ontransfering) : msg;
		
		final ObjHolder<ProgressDialog, Activity> objHolder = new ObjHolder<ProgressDialog, Activity>(null, act);
		
		//async 작업에서 아래의 user interfaces 에 해당하는 method 가 호출될 필요가 있음.
		act.runOnUiThread(new ExRunnable2<ObjHolder, String>(objHolder, conv_msg)
		{
			@Override
			public void run()
			{
				final ObjHolder objHolder = getParam();
				final ProgressDialog dlg = new ProgressDialog((Context)objHolder.getParam2());
				// Indeterminate and non-cancelable, so it stays up until cancelSafeDialog or other
				// code dismisses it.
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				dlg.setMessage(getParam2());
				
				objHolder.setParam(dlg);
				
				synchronized (objHolder)
				{
					objHolder.notify();
				}
				
				dlg.show();
			}
			
		});
		
		try
		{
			synchronized (objHolder) {
				if (objHolder.getParam() == null)
					objHolder.wait(3000);
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		return objHolder.getParam();
	}
	
	public static void cancelSafeDialog(Activity act, DialogInterface dlg)
	{
		if (act == null) return;
		if (dlg == null) return;
		
		act.runOnUiThread(new ExRunnable<DialogInterface>(dlg)
		{
			@Override
			public void run()
			{
				try
				{
					DialogInterface tmpDlg = getParam();
					
					// ProgressDialog is dismissed directly; other dialogs are cancelled, which
					// also fires their OnCancelListener. Exceptions, for example from a window
					// that is already detached, are caught and logged.
					if (tmpDlg instanceof ProgressDialog)
						((ProgressDialog) tmpDlg).dismiss();
					else
						tmpDlg.cancel();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public static void showSafeAlertDialog(Activity act, String title, String msg)
	{
		// Fire-and-forget overload: the dialog is still built, but the returned reference is
		// dropped.
		showSafeAlertDialog(act, title, msg, null);
	}

	public static void showSafeToast(Activity act, String msg, int duration) {
		if (act == null) {
			return;
		}
		
		act.runOnUiThread(new ExRunnable3<Context, String, Integer>(act, msg, duration) {

			@Override
			public void run() {
				if( getParam() != null) {
					// Any duration other than 0 becomes LENGTH_LONG; because LENGTH_SHORT is 0 and
					// LENGTH_LONG is 1, callers can pass either Toast constant.
					int d = (getParam3() == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
					Toast.makeText(getParam(), getParam2(), d ).show();
				}
			}
			
		});
	}

	public static void postToast(Context context, String msg, int duration) {
		// Toasts must be created on a looper thread, so calls from other threads are posted to the
		// main looper, while calls already on the main thread show the toast at once.
		if (android.os.Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(
					new ExRunnable3<Context, String, Integer>(context, msg, duration) {

						@Override
						public void run() {
							if( getParam() != null) {
								int d = (getParam3() == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
								Toast.makeText(getParam(), getParam2(), d ).show();
							}
						}

					}
			);
		}
		else
		{
			// Same 0-to-short, anything-else-to-long mapping as the posted branch; this branch has
			// no null context check.
			int d = (duration == 0) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
			Toast.makeText(context, msg, d ).show();
		}
	}

	public static boolean isAppOnForeground(Context context, String checkPackageName)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> runningAppInfoListArr = manager.getRunningAppProcesses();

		if( runningAppInfoListArr == null) {
			return false;
		}

		for( ActivityManager.RunningAppProcessInfo runningAppProcessInfo: runningAppInfoListArr) {
			// Matches on process name, which equals the package name for an app's default process;
			// a process running under a custom process name is not matched.
			if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& runningAppProcessInfo.processName.equals(checkPackageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared builder for the alert helpers; it must run on the UI thread because it creates a
	 * dialog.
	 */
	private static AlertDialog _buildAlertDialog(final Context _Ctx, String title, String msg, String ok, final Runnable okRunnable, String cancel, final Runnable cancelRunnable) {
		final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(_Ctx);

		if (title != null)
			dlgBuilder.setTitle(title);
		
		if (msg != null)
			dlgBuilder.setMessage(msg);
		
		// Not cancelable, so back presses and outside touches cannot close the dialog without
		// running a button's runnable.
		dlgBuilder.setCancelable(false);
		
		// A null label defaults to the platform's localized OK string.
		if (ok == null)
			ok = _Ctx.getResources().getString(android.R.string.ok);
		
		dlgBuilder.setPositiveButton(ok, new DialogOnClickListener<Runnable>(okRunnable) {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caller's runnable runs before the result code is set and before dismiss, so
				// it can still use the dialog and the Activity state.
				if (_param != null)
					_param.run();
				
				// When the context is an Activity, its result becomes RESULT_OK, which reaches
				// whoever started it with startActivityForResult.
				if (_Ctx instanceof Activity)
					((Activity)_Ctx).setResult(Activity.RESULT_OK);
				
				dialog.dismiss();
			}
		});
		
		// Without a cancel label there is no negative button, so the dialog then has only the
		// positive button.
		if (cancel != null)
		{
			dlgBuilder.setNegativeButton(cancel, new DialogOnClickListener<Runnable>(cancelRunnable) {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (_param != null)
						_param.run();
					
					if (_Ctx instanceof Activity)
						((Activity)_Ctx).setResult(Activity.RESULT_CANCELED);
					
					dialog.dismiss();
				}
			
			});
		}
		
		return dlgBuilder.create();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public static void lockScreenOrientation(Activity act)
	{
		if (act == null)
			return;
		
		final WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		final Configuration conf = act.getResources().getConfiguration();
		final int currDispOrientation = wm.getDefaultDisplay().getRotation();
		
		// Detects a device whose natural orientation is landscape: landscape at rotation 0 or 180,
		// or portrait at 90 or 270. && binds tighter than ||, so this reads as (landscape and
		// 0/180) or (portrait and 90/270).
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE && (currDispOrientation == Surface.ROTATION_0 || currDispOrientation == Surface.ROTATION_180)
				|| conf.orientation == Configuration.ORIENTATION_PORTRAIT && (currDispOrientation == Surface.ROTATION_90 || currDispOrientation == Surface.ROTATION_270))
		{
			// Landscape-natural mapping; e.g. a landscape-natural device at ROTATION_90 is
			// upside-down portrait, so it locks to REVERSE_PORTRAIT.
			switch (currDispOrientation) {
			case Surface.ROTATION_0:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case Surface.ROTATION_90:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case Surface.ROTATION_180:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;

			case Surface.ROTATION_270:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
		}
		else
		{
			// Portrait-natural mapping; e.g. a portrait-natural device at ROTATION_270 is turned
			// the other way, so it locks to REVERSE_LANDSCAPE.
			switch (currDispOrientation) {
			case Surface.ROTATION_0:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case Surface.ROTATION_90:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case Surface.ROTATION_180:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case Surface.ROTATION_270:
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		}
	}
	
	public static void unlockScreenOrientation(Activity act)
	{
		if (act == null) return;
	
		// UNSPECIFIED hands orientation back to the system, undoing lockScreenOrientation.
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Reads a file from the app's private files directory using the platform default charset and
	 * throws FileNotFoundException, an IOException, when the file is missing.
	 */
	public static String readTextFileFromLocalStorage(Context _Ctx, String fileName) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		final char[] buf = new char[1024];
		int len;
		InputStream in = null;
		InputStreamReader reader = null;
		
		try {
			in = _Ctx.openFileInput(fileName);
			reader = new InputStreamReader(in);

			// Reads in 1024-char chunks until read returns -1 at end of stream.
			while ((len = reader.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}

			return sb.toString();
		} finally {
			if (in != null) try{ in.close(); } catch(Exception e) {}
			if (reader != null) try{ reader.close(); } catch(Exception e) {}
			
			// Runs after toString has produced the return value, so clearing the builder does not
			// change what is returned.
			sb.setLength(0);
		}
	}
	
	public static void saveTextFileInLocalStorage(Context _Ctx, String fileName, String data) throws IOException
	{
		OutputStream ous = null;
		OutputStreamWriter writer = null;
		
		try {
			// MODE_PRIVATE replaces any existing file with the same name instead of appending, and
			// makes the file readable only by this app.
			ous = _Ctx.openFileOutput(fileName, Activity.MODE_PRIVATE);
			writer = new OutputStreamWriter(ous);
			
			writer.write(data);
			// Flushing here pushes the writer's buffered characters into the stream; the finally
			// block closes the stream before the writer.
			writer.flush();
		} finally {
			if (ous != null) try{ ous.close(); } catch(Exception e) {}
			if (writer != null) try{ writer.close(); } catch(Exception e) {}
		}
	}
	
	/**
	 * Same chunked read as the local-storage version, but from the APK's assets folder; fileName
	 * is relative to that folder.
	 */
	public static String readTextFileFromAssets(Context _Ctx, String fileName) throws IOException
	{
		final AssetManager assetManager = _Ctx.getAssets();
		final StringBuilder sb = new StringBuilder();
		final char[] buf = new char[1024];
		int len;
		InputStream in = null;
		InputStreamReader reader = null;
		
		try 
		{
			in = assetManager.open(fileName);
			reader = new InputStreamReader(in);
			
			while ((len = reader.read(buf)) > 0)
			{
				sb.append(buf, 0, len);
			}
			
			return sb.toString();
		}
		finally
		{
			if (in != null) try{ in.close(); } catch(Exception e) {}
			if (reader != null) try{ reader.close(); } catch(Exception e) {}
			
			sb.setLength(0);
		}
	}
	
	/**
	 * Pads an operation to a minimum duration; e.g. spacing 500 and elapsed 120 sleep 380 ms,
	 * while elapsed at or above spacing returns at once. An interrupt ends the sleep early and is
	 * ignored.
	 */
	public static void minSpacingSleep(long spacing, long elapsed)
	{
		if (elapsed < spacing)
		{
			try
			{
				Thread.sleep(spacing - elapsed);
			}
			catch (Exception e) {}
		}
	}
	
	public static void restartApplication(Activity act, Handler delayHandler, int delay)
	{
		// new Handler() binds to the calling thread's looper, so when no handler is given the
		// caller must be on a looper thread such as the UI thread.
		Handler useHandler = (delayHandler == null) ? new Handler() : delayHandler;
		
		useHandler.postDelayed(new ExRunnable<Activity>(act) {
			
			@Override
			public void run() {
				final Activity param = getParam();
				((CZApplication)param.getApplication()).finishAllActivity();
				
				//다시 재시작한다.
				final Intent i = param.getPackageManager().getLaunchIntentForPackage( param.getPackageName() );
				param.startActivity(i);
				param.finish();
				
				// Transition animations 0 and 0 make the restart appear without the usual activity
				// animation.
				param.overridePendingTransition(0, 0);
			}
			
		}, delay);
	}
	
	/**
	 * Deletes cached images older than a per-folder age. Only immediate children of the recognised
	 * subfolders under filesDir/carcloud/<common image dir> are checked, and folders with other
	 * names are skipped.
	 */
	public static void removeInvalidImageCache(Context _Ctx) {

		/* Delete expired files in each image cache sub folder */
		String rootPath = _Ctx.getFilesDir() + "/carcloud/" + _Ctx.getResources().getString( R.string.homecard_common_imgdir_path) ;
		File rootFolder = new File( rootPath);
		if( rootFolder.exists()) {

			File[] subDirList = rootFolder.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					if( pathname.isDirectory()) return true;
					return false;
				}
			});
			
			for( int i = 0; i< subDirList.length; i++) {
				
				long targetFileAge_millisec = 0;
				
				if( subDirList[i].getName().equals( _Ctx.getResources().getString( R.string.homecard_travel_imgdir_path))) {
					// The 1000L literal keeps the product in long arithmetic; 30 days is
					// 2,592,000,000 ms, which would overflow an int.
					targetFileAge_millisec = 1000L * 60 * 60 * 24 * 30;
				}
				else if( subDirList[i].getName().equals( _Ctx.getResources().getString( R.string.homecard_deal_imgdir_path))) {
					// Deal images expire after one day, 86,400,000 ms.
					targetFileAge_millisec = 1000L * 60 * 60 * 24;
				}
				else if( subDirList[i].getName().equals( _Ctx.getResources().getString( R.string.homecard_place_imgdir_path))
						 ||
						 subDirList[i].getName().equals( "talk")
				) {
					targetFileAge_millisec = 1000L * 60 * 60 * 24 * 30;
				}
				else {
					continue;
				}
				
				File[] depthFileInfoArr = subDirList[i].listFiles();
				
				for( int j = 0; j < depthFileInfoArr.length; j++ ) {
					long curr = System.currentTimeMillis();
					// A file is deleted when its last-modified time is older than the folder's
					// limit; a nested directory is also an entry here and is removed only if it is
					// empty, since File.delete does not remove non-empty directories.
					if( curr - depthFileInfoArr[j].lastModified() >  targetFileAge_millisec) {
						depthFileInfoArr[j].delete();
					}
				}
			}
		}
	}
	
	/**
	 * Produces application/x-www-form-urlencoded text, so a space becomes + and & becomes %26;
	 * e.g. "a b&c" becomes "a+b%26c".
	 */
	public static String urlEncoded(String text)
	{
		try
		{
			// First attempt uses the UTF-8 name from StandardCharsets; either charset exception
			// falls through to the next attempt.
			return URLEncoder.encode(text, StandardCharsets.UTF_8.toString());
		}
		catch (UnsupportedEncodingException | IllegalCharsetNameException e)
		{
			//Do nothing. 아래의 방식으로 다시 시도함.
		}
		
		try
		{
			return URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			//Do nothing. 기본 encoding 으로 시도함.
		}
		
		// 최대한 encoding 된 부분이 포함될수 잇게 함.
		return URLEncoder.encode(text);
	}

	/**
	 * Returns true when every permission is already granted. Otherwise it requests only the
	 * missing ones and returns false, and the outcome arrives in the Activity's
	 * onRequestPermissionsResult with this requestCode. An empty array returns true.
	 */
	public static boolean checkPermissionsAndOpenDialogActivity(String[] permissions, Activity activity, int requestCode)
	{
		ArrayList<String> unauthorizedList = new ArrayList<String>();

		for (int i = 0; i < permissions.length; i++)
		{
			if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
			{
				unauthorizedList.add(permissions[i]);
			}
		}

		if (unauthorizedList.size() != 0)
		{
			String[] temp = new String[unauthorizedList.size()];
			unauthorizedList.toArray(temp);

			ActivityCompat.requestPermissions(activity, temp, requestCode);

			return false;
		}

		return true;
	}

	/**
	 * List-based twin of the array version with identical behaviour: request only the missing
	 * permissions and return whether all were already granted.
	 */
	public static boolean checkPermissionsAndOpenDialogActivity(ArrayList<String> permissions, Activity activity, int requestCode) {
		ArrayList<String> unauthorizedList = new ArrayList<String>();

		for (int i = 0; i < permissions.size(); i++)
		{
			if (ActivityCompat.checkSelfPermission(activity, permissions.get(i)) != PackageManager.PERMISSION_GRANTED)
			{
				unauthorizedList.add(permissions.get(i));
			}
		}

		if (unauthorizedList.size() != 0)
		{
			String[] temp = new String[unauthorizedList.size()];
			unauthorizedList.toArray(temp);

			ActivityCompat.requestPermissions(activity, temp, requestCode);

			return false;
		}

		return true;
	}

	public static boolean isAllPermisionResultGranted(int[] grandResults)
	{
		// An empty array, which Android delivers when a permission request is interrupted, counts
		// as not granted, as does null.
		if (grandResults == null || grandResults.length == 0) return false;

		boolean allGranted = true;
		for (int i = 0; i < grandResults.length; i++)
		{
			if (grandResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				allGranted = false;
				break;
			}
		}

		return allGranted;
	}

	/**
	 * Check-only variant: returns whether all permissions are granted without showing a request
	 * dialog, so it accepts any Context rather than an Activity.
	 */
	public static boolean checkPermissions(String[] permissions, Context context)
	{
		ArrayList<String> unauthorizedList = new ArrayList<String>();

		for (int i = 0; i < permissions.length; i++)
		{
			if (ActivityCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED)
			{
				unauthorizedList.add(permissions[i]);
			}
		}

		try
		{
			if (unauthorizedList.size() != 0) return false;
		}
		finally
		{
			unauthorizedList.clear();
		}

		return true;
	}

	/**
	 * 위치 서비스가 켜져 있는지 여부를 돌려줌
	 * @return
	 */
	public static Boolean isLocationEnabled(Context context) {

		// API 28 added LocationManager.isLocationEnabled; older versions read the LOCATION_MODE
		// secure setting, treating a missing value as off.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			return locationManager.isLocationEnabled();
		}

		return Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * Returns a ConnectivityManager.TYPE_* constant for the active network, or -1 when there is no
	 * active network.
	 */
	public static int getActiveNetworkType(Context context)
	{
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null)
		{
			return activeNetworkInfo.getType();
		}

		return -1;
	}

	public static String readTextFileFromResource(Context context, int resourceID) throws IOException
	{
		StringBuilder body = new StringBuilder();
		InputStream inputStream = context.getResources().openRawResource(resourceID);
		String text;

		// try-with-resources closes the reader, which also closes the raw resource stream.
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream)))
		{
			String nextLine;

			// readLine strips the original line endings and every line, including the last, is
			// followed by \r\n; e.g. "a\nb" becomes "a\r\nb\r\n".
			while ((nextLine = bufferedReader.readLine()) != null)
			{
				body.append(nextLine);
				body.append('\r');
				body.append('\n');
			}

			text = body.toString();
		}
		finally
		{
			body.setLength(0);
		}

		return text;
	}

	/**
	 * Returns midnight of the same day as seen in tz; e.g. 15:42:07.123 becomes 00:00:00.000 of
	 * that day, so the same instant can truncate to different days in different zones.
	 */
	public static Date truncateTime(Date date, TimeZone tz)
	{
		Calendar cal = Calendar.getInstance(tz);

		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * Modifies and returns the same Calendar instance in its own time zone rather than a copy.
	 */
	public static Calendar truncateTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Returns the first item in list order whose field, read as a string, equals targetVal, or
	 * null when none matches. optString returns a default instead of throwing for a missing field,
	 * and a null targetVal never matches.
	 */
	public static JSONObject findJSONObjectItem(List<JSONObject> list, String field, String targetVal)
	{
		for (JSONObject item : list)
		{
			String itemVal = item.optString(field);

			if (itemVal.equals(targetVal))
				return item;
		}

		return null;
	}
}
