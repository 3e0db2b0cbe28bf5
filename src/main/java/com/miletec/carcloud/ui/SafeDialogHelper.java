/*
 * Shows an indeterminate, non-cancelable ProgressDialog after a delay and hides it again. All
 * dialog work runs on the main thread through a Handler on the context's main looper.
 * showSafeLoadingDialog posts the show task with a delay; cancelSafeLoadingDialog removes a
 * pending show and posts the hide task, so a cancel before the delay means no dialog appears.
 * destroy removes both tasks and cancels any dialog.
 */
package com.miletec.carcloud.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.miletec.carcloud.mgmt.R;

public class SafeDialogHelper {
	private Handler		_mainHandler;
	private Context		_ctx;
    private String      _title;
    private String      _msg;

    public SafeDialogHelper(Context ctx) {
        super();
        _ctx = ctx;
        _mainHandler = new Handler(_ctx.getMainLooper());
    }

	public void destroy() {
	    try {
            _mainHandler.removeCallbacks(_task_show_loading_dialog);
            _mainHandler.removeCallbacks(_task_hide_loading_dialog);
            if (_progress_dialog == null)
            	return;
            try { _progress_dialog.cancel(); } catch (Exception e) {}

        } catch (Exception ex) { ex.printStackTrace(); }
	}

	private ProgressDialog _progress_dialog = null;
	/**
	 * Message for the next show; null uses the default loading string. Each show call overwrites
	 * it, so a pending show displays the latest message.
	 */
	public String _progress_msg = null;

	public Runnable _task_show_loading_dialog = new Runnable() {
		public void run() {
            if (_progress_dialog != null) {
            	try { _progress_dialog.dismiss(); } catch (Exception e) {} finally { _progress_dialog = null; }
            }

            try {
                // Removing pending copies of this task means several show calls before the delay
                // produce one dialog.
                _mainHandler.removeCallbacks(_task_show_loading_dialog);
                _progress_dialog = new ProgressDialog(_ctx);
                _progress_dialog.setIndeterminate(true);
                _progress_dialog.setCancelable(false);

                if (_progress_msg != null)
                    _progress_dialog.setMessage(_progress_msg);
                else
                    _progress_dialog.setMessage(_ctx.getString(R.string.alarmdlg_onloading));

                _progress_dialog.show();
            }
            catch (Throwable e) { }

        }
	};
    public void showSafeLoadingDialog(String msg, long delay)
    {
        _progress_msg = msg;

        // delay후, loading dialog 표시
        _mainHandler.postDelayed(_task_show_loading_dialog, delay);
    }
	
	public Runnable _task_hide_loading_dialog = new Runnable() {
		public void run() {
            // hide keeps the dialog object; the next show dismisses it and builds a new one. Any
            // throwable here is swallowed.
            try	{ _progress_dialog.hide(); }
            catch (Throwable e) { }
		}
	};
	public void cancelSafeLoadingDialog() {
		_mainHandler.removeCallbacks(_task_show_loading_dialog);
		_mainHandler.post(_task_hide_loading_dialog);
	}
}
