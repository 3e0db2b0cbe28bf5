/*
 * Runs the member-registration screen: four text fields (email, password, name, phone) and two
 * agreement checkboxes are checked in a fixed order when the button is pressed, and the first
 * failure stops the check. A password re-entry dialog follows, and a match posts registerTask to a
 * background HandlerThread. That task sends a "reguser" JSON request to a host taken from the
 * service config and maps the reply's success code to an error dialog or to a jump to the login
 * screen with the new credentials. Field values survive recreation as one JSON string in the
 * instance state and are written back in onResume.
 */
package com.miletec.carcloud.fp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.carcloud.CZApplication;
import com.miletec.carcloud.R;
import com.miletec.carcloud.lib.GenieMethodInvokeHelper;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.ui.ScrNewLaunchActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ViewHelper;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrRegUserActivity extends CZCommonActivity
{
	protected Activity _this = this;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted here run
	 * on the UI thread; registerTask uses it to get back from the support thread.
	 */
	protected Handler _ownerHandler = new Handler();
	/**
	 * Stays null until onCreate binds it to the looper of the "support" HandlerThread;
	 * registerTask is posted here so the network call runs off the UI thread.
	 */
	protected Handler _supportHandler = null;
	private Looper _supportHandlerLooper;
	
	final private static int ITEMID_INPUT_EMAIL=1;
	final private static int ITEMID_INPUT_PASSWD=2;
	final private static int ITEMID_INPUT_NAME=3;
	final private static int ITEMID_INPUT_TEL=4;
	final private static int ITEMID_INPUT_USE_CONTRACT=5;
	final private static int ITEMID_INPUT_PRIVACY_CONTRACT=6;


	final private static boolean test_notreg = false;
	
	
	EditText _editboxEmail,_editboxPassword,_editboxName,_editboxTel;
	CheckBox _checkboxPrivacyContract,_checkboxUserContract;

	Pattern _emailPattern = Pattern.compile("^[_a-zA-Z0-9-]+(.[_a-zA-Z0-9-]+)*@(?:[_a-zA-Z0-9-]+\\.)+\\w+$");
	
	/**
	 * Sent as the "code" parameter of every registration request.
	 */
	private String countrycode_kr="+82";
	private final static int INVOKE_FAIL_ETCERRORCODE = 999;
	
	
	/**
	 * Holds field values restored from the saved state until onResume copies them into the fields
	 * and replaces it with an empty object.
	 */
	JSONObject saveObj = new JSONObject();
	
	/**
	 * Opens the activity named by a fully qualified class name, resolved by reflection only when
	 * the text is clicked.
	 */
	class OnGoTextClickListener implements View.OnClickListener
	{
		protected String _goClassname;
		
		public OnGoTextClickListener(String className)
		{
			_goClassname = className;
		}
		
		public void onClick(View v)
		{
			Intent loadIntent = new Intent();
			try
			{
				// An unknown class name throws here; the catch below prints the stack trace and no
				// screen is opened.
				Class<?> theclass = Class.forName(_goClassname);
				loadIntent.setComponent(new ComponentName(getApplicationContext(), theclass));
				startActivity(loadIntent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scrreg_user_new);
		AppHelper.useExpandScreen(_this);
		
		setActivityTitle(getString(R.string.regtitle_regmember));
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));
		activateBackButton(R.id.layout_back);

		
		// The thread is a daemon with foreground priority, and onDestroy quits its looper.
		HandlerThread ht = new HandlerThread("support",android.os.Process.THREAD_PRIORITY_FOREGROUND);
		ht.setDaemon(true);
		ht.start();
		
		// HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
		// handler below is never built on a null looper.
		_supportHandlerLooper = ht.getLooper();
		_supportHandler = new Handler(_supportHandlerLooper);

		_editboxEmail = (EditText)ViewHelper.findViewByID(this, R.id.layout_email, R.id.edittext);
		_editboxPassword = (EditText)ViewHelper.findViewByID(this, R.id.layout_passwd, R.id.edittext);
		_editboxName = (EditText)ViewHelper.findViewByID(this, R.id.layout_name, R.id.edittext);
		_editboxTel = (EditText)ViewHelper.findViewByID(this, R.id.layout_tel, R.id.edittext);
		
		TextView t_email = (TextView)ViewHelper.findViewByID(this, R.id.layout_email, R.id.subtitle);
		TextView t_passwd = (TextView)ViewHelper.findViewByID(this, R.id.layout_passwd, R.id.subtitle);
		TextView t_name = (TextView)ViewHelper.findViewByID(this, R.id.layout_name, R.id.subtitle);
		TextView t_tel = (TextView)ViewHelper.findViewByID(this, R.id.layout_tel, R.id.subtitle);
		
		_checkboxPrivacyContract = (CheckBox)ViewHelper.findViewByID(this, R.id.layout_privacy, R.id.checkbox);
		_checkboxUserContract = (CheckBox)ViewHelper.findViewByID(this, R.id.layout_use, R.id.checkbox);
		
		t_email.setText(getString(R.string.email));
		t_passwd.setText(getString(R.string.passwd));
		t_name.setText(getString(R.string.name));
		t_tel.setText(getString(R.string.mobil));
	
		_editboxEmail.setHint(getString(R.string.reg_msg_desc_email));
		_editboxPassword.setHint(getString(R.string.reg_msg_desc_passwd));
		_editboxName.setHint(getString(R.string.reg_msg_desc_name));
		_editboxTel.setHint(getString(R.string.reg_msg_desc_tel));
		_checkboxUserContract.setText(getString(R.string.reg_msg_agreecheck_usecontract));
		_checkboxPrivacyContract.setText(getString(R.string.reg_msg_agreecheck_privacycontract));
	
		TextView t_usegoto = (TextView)ViewHelper.findViewByID(this, R.id.layout_use, R.id.textview);
		TextView t_privategoto = (TextView)ViewHelper.findViewByID(this, R.id.layout_privacy, R.id.textview);
		
		t_usegoto.setText(getString(R.string.reg_msg_show_contract));
		t_privategoto.setText(getString(R.string.reg_msg_show_contract));

		int MY_INPUT_TYPE_1 = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		int MY_INPUT_TYPE_2 = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;


		_editboxEmail.setInputType (MY_INPUT_TYPE_1);
		_editboxPassword.setInputType(MY_INPUT_TYPE_2);

		_editboxName.setInputType (InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
		_editboxTel.setInputType (InputType.TYPE_CLASS_NUMBER|InputType.TYPE_CLASS_PHONE);
		// Only digits, '+' and '-' can be typed; the formatting watcher then inserts separators as
		// the user types.
		_editboxTel.setKeyListener(DigitsKeyListener.getInstance("0123456789+-"));
		_editboxTel.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// Only saveObj is filled here; the fields themselves are set later in onResume.
		if(savedInstanceState!=null)
		{
			try
			{
				saveObj = new JSONObject(savedInstanceState.getString("jobj"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		t_usegoto.setOnClickListener(new OnGoTextClickListener("com.miletec.carcloud.fp.ScrConfigTermOfUseActivity"));
		t_privategoto.setOnClickListener(new OnGoTextClickListener("com.miletec.carcloud.fp.ScrConfigPrivacyPolicyActivity"));
		
		// All validation and the registration request start from this one button.
		findViewById(R.id.btn).setOnClickListener(onClickNextBtn);
	}

	/**
	 * Each check that fails shows a guide dialog and returns. Empty text fields also get a
	 * highlighted hint colour and focus. The checkboxes only show a dialog.
	 */
	View.OnClickListener onClickNextBtn = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String temp;
			temp = _editboxEmail.getEditableText().toString();
			if ((temp == null) || (temp.trim().length() == 0))
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_input_email));
				_editboxEmail.setHintTextColor(getResources().getColor(R.color.default_highlight_color));
				_editboxEmail.requestFocus();
				return;
			}
			if (!_emailPattern.matcher(temp.trim()).matches())
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_check_email));
				_editboxEmail.setHintTextColor(getResources().getColor(R.color.default_highlight_color));
				_editboxEmail.requestFocus();
				return;
			}
			temp = _editboxPassword.getEditableText().toString();
			if ((temp == null) || (temp.trim().length() == 0))
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_input_passwd));
				_editboxPassword.setHintTextColor(getResources().getColor(R.color.default_highlight_color));
				_editboxPassword.requestFocus();
				return;
			}
			temp = _editboxName.getEditableText().toString();
			if ((temp == null) || (temp.trim().length() == 0))
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_input_name));
				_editboxName.setHintTextColor(getResources().getColor(R.color.default_highlight_color));
				_editboxName.requestFocus();
				return;
			}
			temp = _editboxTel.getEditableText().toString();
			// Both the trimmed text and the text with hyphens removed must be at least 11
			// characters; "010-1234-5678" has 13 and 11 so it passes, while "010-123-456" has 11
			// and 9 so it fails.
			if ((temp == null) || (temp.trim().length() == 0) || (temp.trim().length()<11) || (temp.replace("-", "").length()<11))
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_input_tel));
				_editboxTel.setHintTextColor(getResources().getColor(R.color.default_highlight_color));
				_editboxTel.requestFocus();
				return;
			}
			if (!_checkboxPrivacyContract.isChecked())
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_agree_privacy_contract));
				return;
			}
			if (!_checkboxUserContract.isChecked())
			{
				AppUtils.showDialog(_this,getString(R.string.guide),getString(R.string.reg_msg_agree_use_contract));
				return;
			}

			LayoutInflater dlgInflater = LayoutInflater.from(_this);
			View prefdlg = dlgInflater.inflate(R.layout.regdlg_passwd_input, null);
			// Kept in a field so the positive-button handler can find the re-entry EditText inside
			// the inflated dialog view.
			_tempConfirmDialog = new AlertDialog.Builder(_this)
				.setTitle(getString(R.string.regdlg_passwd_recheck))
				.setView(prefdlg)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						EditText temp = (EditText)_tempConfirmDialog.findViewById(R.id.edittext);
						// The re-entered text is compared untrimmed with the password field, so a
						// trailing space counts as a mismatch; an empty entry is rejected even
						// before comparing.
						if ((temp.getEditableText().toString() == null) || (temp.getEditableText().toString().length() == 0) || (!_editboxPassword.getEditableText().toString().equals(temp.getEditableText().toString())))
						{
							// The mismatch dialog goes through the UI-thread handler and does not
							// run inside the click callback; focus returns to the password field.
							_ownerHandler.post(new Runnable(){
								public void run()
								{
									AppUtils.showDialog(_this,getString(R.string.confirm),getString(R.string.regdlg_msg_passwdnotequal));
									_editboxPassword.requestFocus();
									return;
								}
							});
						}
						else
						{
							// Registration runs on the support looper, so the blocking request
							// does not run on the UI thread.
							_supportHandler.post(registerTask);
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				})
				.create();
			_tempConfirmDialog.show();
		}
	};
	
	/**
	 * The four field values are written into saveObj and stored as one string under "jobj", the
	 * key onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			saveObj.put("email", _editboxEmail.getText().toString());
			saveObj.put("pw", _editboxPassword.getText().toString());
			saveObj.put("name", _editboxName.getText().toString());
			saveObj.put("tel", _editboxTel.getText().toString());
			outState.putString("jobj", saveObj.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Fields are overwritten from saveObj only when it holds saved values, which are then
		// cleared. Any missing key leaves the field empty.
		if (saveObj.length() > 0)
		{
			_editboxTel.setText(saveObj.optString("tel",""));
			_editboxEmail.setText(saveObj.optString("email",""));
			_editboxPassword.setText(saveObj.optString("pw",""));
			_editboxName.setText(saveObj.optString("name",""));		
			saveObj = new JSONObject();
		}
	}
	
	AlertDialog _tempConfirmDialog;
	
	/**
	 * Reads all four fields, shows a loading dialog, sends the request and turns the reply into a
	 * UI result; it runs on the support thread.
	 */
	public Runnable registerTask = new Runnable()
	{
		public void run()
		{
			String userID = _editboxEmail.getEditableText().toString();
			String userPasswd = _editboxPassword.getEditableText().toString(); 
			String userName = _editboxName.getEditableText().toString();
			String userTel =_editboxTel.getEditableText().toString();
		
			ICruzplusService iService = getIService();
			
			InputMethodManager inputManager = (InputMethodManager)_this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			
			try
			{
				// the loading dialog is closed before any error dialog is shown
				try
				{
					showSafeLoadingDialog(getString(R.string.alarmdlg_ontransfering), 500);

					JSONObject jobj = new JSONObject(); 
					// The email is sent as both "userid" and "useremail", together with the fixed
					// country code.
					jobj.put("reqid", "reguser")
					           .put("params", new JSONObject()
				        		   .put("userid", userID)
				        		   .put("userpasswd", userPasswd)
				        		   .put("useremail", userID)
				        		   .put("username", userName)
				        		   .put("usertel", userTel)
				        		   .put("code", countrycode_kr));
					
					// Only the host comes from the "cfg.query_addr" setting of the service; the
					// scheme and the path are fixed here.
					JSONObject resObj = GenieMethodInvokeHelper.invokeJSONMethod("https://"+iService.getCfgStringProperty("cfg.query_addr")+"/v21/account.json.jsp", jobj);
					// Only the "resdata" object of the reply is read; when it is absent the
					// unknown-error dialog is shown.
					resObj = resObj.optJSONObject("resdata");
					if (resObj!=null)
					{
						// 0 means the account was created, 8 means the email is already
						// registered, and any other value gives the unknown-error dialog.
						int success = resObj.optInt("success");
						if(success==0)
						{
							// Finishing activities and starting the login screen are posted to the
							// UI thread because this code runs on the support thread.
							_ownerHandler.post(new Runnable()
							{
								public void run()
								{
									((CZApplication)getApplication()).finishAllActivity();

									try
									{
										Intent loginActivity = new Intent(getApplicationContext(), ScrNewLaunchActivity.LOGIN_ACTIVITY_CLASS);
										
										// The login screen receives the request as a JSON string
										// in the "params" extra, with reqid "login" and the same
										// email and password just registered.
										loginActivity.putExtra("params", new JSONObject()
										.put("reqid", "login")
										.put("id",userID)
										.put("passwd", userPasswd).toString());
										
										startActivity(loginActivity);
										finish();
		
									}
									catch (Exception e)
									{
										e.printStackTrace();
										// A failure to build or start the login intent is shown to
										// the user with the exception's message.
										AppHelper.showSafeAlertDialog(_this,"Error", e.getMessage());
									}
								}
							});									

						}
						else if(success==8)
						{
							AppHelper.showSafeAlertDialog(_this,getString(R.string.regdlg_title_failtoreg),getString(R.string.regdlg_msg_alreadyregemail));
						}
						else
						{
							AppHelper.showSafeAlertDialog(_this,getString(R.string.regdlg_title_failtoreg),getString(R.string.regdlg_msg_unknownerr));										
						}
					}
					else
					{
						AppHelper.showSafeAlertDialog(_this,getString(R.string.regdlg_title_failtoreg),getString(R.string.regdlg_msg_unknownerr));										
					}
				}
				finally{
					cancelSafeLoadingDialog();
				}
			}
			catch(JSONException e)
			{
				// A JSONException raised while building the request or reading the reply is
				// reported with the fixed input-error message.
				AppHelper.showSafeAlertDialog(_this,getString(R.string.regdlg_title_failtoreg),getString(R.string.regdlg_msg_inputmsgerror));
			}
			catch (Exception e)
			{
				// Any other exception, such as one from the network call, shows its own message as
				// the dialog body.
				AppHelper.showSafeAlertDialog(_this,getString(R.string.regdlg_title_failtoreg),e.getMessage());									
			}
		}	
	};
	
	/**
	 * Returns true once a click listener that finishes the activity is attached; returns false if
	 * the view is missing or is not a LinearLayout, because the resulting exception is caught.
	 */
	@Override
	public boolean activateBackButton(int buttonId)
	{
		try 
		{
			((LinearLayout)findViewById(buttonId)).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Looper.quit drops any message still queued on the support thread and lets that thread end;
	 * any exception here, such as a looper that was never set, is ignored so super.onDestroy still
	 * runs.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			_supportHandlerLooper.quit();
			_supportHandlerLooper = null;
		}
		catch(Exception e)
		{
		
		}
		super.onDestroy();
	}
}
