package com.miletec.carcloud.fp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miletec.carcloud.cfg.R;
import com.miletec.carcloud.lib.CarCloudAppSupporter;
import com.miletec.carcloud.lib.HttpLib;
import com.miletec.carcloud.ui.CZCommonActivity;
import com.miletec.carcloud.utils.AppHelper;
import com.miletec.carcloud.utils.ByteArrayHelper;
import com.miletec.carcloud.utils.InvokeUtils;
import com.miletec.cruzplus.serv.ICruzplusService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Firmware update of the linked device, opened from ScrConfigModifyDeviceFirstActivity. It asks
 * /res/firmware.json.jsp for the firmware of the device's code name, as that screen does, and when
 * its version is newer it downloads the image from the info's "url" and writes it to the device
 * through the service:
 * <ul>
 * <li>"wb IIICCCC&lt;hex&gt;" per block of BLOCK_SIZE bytes: III is the block index and CCCC the
 * crc16_1021 of the block zero-padded to BLOCK_SIZE, both in hex, then the block's bytes in hex;</li>
 * <li>then "wbcmplt NNNCCCC": the block count and the crc16_1021 of the whole image.</li>
 * </ul>
 * Each must be answered with "+"; the device then restarts on the new firmware. Polling of vehicle
 * data is kept silent while the blocks are written.
 */
public class ScrConfigModifyDeviceFirmUpdateActivity extends CZCommonActivity {
	private static final int BLOCK_SIZE = 1124;
	private static final int BLOCK_TRIES = 3;

	private TextView _curVerView;
	private TextView _newVerView;
	private TextView _statusView;
	private ProgressBar _progressBar;
	private Button _startButton;

	private String _deviceName;
	private int _currentDeviceVer;
	private String _geniesessionID;
	private String _vehicleID;
	private String _queryUrl;
	private JSONObject _firmInfo;
	private boolean _first = true;
	private boolean _updating = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_config_modifydevice_firmupdate);
		AppHelper.attachDbgNameTag(this, findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.') + 1));
		setActivityTitle(getString(R.string.firmupdate_title));
		activateBackButton(R.id.layout_back);

		_curVerView = (TextView) findViewById(R.id.firmupdate_textview_curver);
		_newVerView = (TextView) findViewById(R.id.firmupdate_textview_newver);
		_statusView = (TextView) findViewById(R.id.firmupdate_textview_status);
		_progressBar = (ProgressBar) findViewById(R.id.firmupdate_progress);
		_startButton = (Button) findViewById(R.id.firmupdate_btn_start);
		_startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickStartUpdate();
			}
		});
	}

	/**
	 * The firmware info is asked once, on the first connection to the service. If the vehicle data
	 * cannot be read, it is asked again on the next connection.
	 */
	@Override
	public void onResumeOnCZRemote(ICruzplusService iservice) {
		super.onResumeOnCZRemote(iservice);
		if (!_first) return;
		_first = false;
		try {
			String userSession = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "usersession", null);
			_geniesessionID = CarCloudAppSupporter.getSyncedUserStringPropValue(iservice, "geniesession", userSession);
			_vehicleID = iservice.getSyncedServerStringProperty("vehicle", "vehicleid");
			_queryUrl = iservice.getCfgStringProperty("cfg.query_addr");
			_deviceName = iservice.getSyncedServerStringProperty("vehicle", "dname");
			_currentDeviceVer = Integer.parseInt(iservice.getSyncedServerStringProperty("vehicle", "dver"));
		} catch (Exception e) {
			e.printStackTrace();
			_first = true;
			showStatus(getString(R.string.firmupdate_noinfo));
			return;
		}
		_curVerView.setText(getString(R.string.firmupdate_curver, String.format("%.2f", _currentDeviceVer / 100d)));
		AsyncTask.execute(_check_firm_info_task);
	}

	private Runnable _check_firm_info_task = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject ret = InvokeUtils.invokeJSONMethod("https://" + _queryUrl + "/res/firmware.json.jsp", new JSONObject()
						.put("reqid", "info")
						.put("params", new JSONObject()
								.put("modelname", "intensive_x1")
								.put("codename", _deviceName)
								.put("ver", _currentDeviceVer)
								.put("usersession", _geniesessionID)
								.put("vehicleid", _vehicleID)));
				final JSONObject info = ret.optInt("rescode") == 0 ? ret.optJSONObject("data") : null;
				// Only firmware for this device's code name counts.
				if (info == null || _deviceName == null || !_deviceName.equals(info.optString("code"))) {
					showStatus(getString(R.string.firmupdate_noinfo));
					return;
				}
				final boolean newer = _currentDeviceVer < info.optInt("ver") && info.has("url");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_firmInfo = info;
						_newVerView.setText(getString(R.string.firmupdate_newver, String.format("%.2f", info.optDouble("ver") / 100)));
						_statusView.setText(newer ? R.string.firmupdate_available : R.string.firmupdate_latest);
						_startButton.setEnabled(newer);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				showStatus(getString(R.string.firmupdate_noinfo));
			}
		}
	};

	private void onClickStartUpdate() {
		if (_firmInfo == null || _updating) return;
		try {
			if (!getIService().vehicleConnected()) {
				_statusView.setText(R.string.firmupdate_notconnected);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		_updating = true;
		_startButton.setEnabled(false);
		AsyncTask.execute(_update_firm_task);
	}

	private Runnable _update_firm_task = new Runnable() {
		@Override
		public void run() {
			ICruzplusService serv = getIService();
			boolean done = false;
			try {
				showStatus(getString(R.string.firmupdate_downloading));
				String url = _firmInfo.getString("url");
				// A path is taken as one on the API host.
				if (url.startsWith("/")) url = "https://" + _queryUrl + url;
				File file = new File(getCacheDir(), "firmware.bin");
				HttpLib.simpleFileDownloadFromWeb(getApplicationContext(), url, file);
				byte[] image = readFile(file);
				file.delete();

				int blocks = (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
				for (int i = 0; i < blocks; i++) {
					// Polling stays silent for 10 s after each request time.
					serv.setStaIntProperty("comm.silent", 1);
					serv.setStaLongProperty("comm.silent_reqtime", System.currentTimeMillis());
					int offset = i * BLOCK_SIZE;
					int len = Math.min(BLOCK_SIZE, image.length - offset);
					byte[] block = new byte[BLOCK_SIZE];
					System.arraycopy(image, offset, block, 0, len);
					writeDevice(serv, String.format("wb %03X%04X%s", i, crc16_1021(0, block, BLOCK_SIZE),
							ByteArrayHelper.fastBytesToHexString(image, offset, offset + len)));
					showProgress(i + 1, blocks);
				}
				writeDevice(serv, String.format("wbcmplt %03X%04X", blocks, crc16_1021(0, image, image.length)));

				// The device reports its new version once it has restarted; until then the synced
				// vehicle carries it, for the screen that opened this one.
				CarCloudAppSupporter.putSyncedServerStringProperty(serv, "vehicle", "dver", Integer.toString(_firmInfo.optInt("ver")));
				CarCloudAppSupporter.saveAll(serv);
				setResult(RESULT_OK);
				done = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					serv.setStaIntProperty("comm.silent", 0);
				} catch (Exception e) {
				}
				_updating = false;
			}
			showStatus(getString(done ? R.string.firmupdate_done : R.string.firmupdate_failed));
			if (!done) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_startButton.setEnabled(true);
					}
				});
			}
		}
	};

	/**
	 * A reply other than "+…" (or none, when the link is down) is tried again, BLOCK_TRIES times
	 * in all.
	 */
	private static void writeDevice(ICruzplusService serv, String cmd) throws Exception {
		String reply = null;
		for (int i = 0; i < BLOCK_TRIES; i++) {
			reply = serv.sendVCommMsgs(cmd);
			if (reply != null && reply.startsWith("+")) return;
		}
		throw new IOException(String.format("'%s' refused: %s", cmd.substring(0, Math.min(cmd.length(), 16)), reply));
	}

	private static byte[] readFile(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
				off += n;
			}
		} finally {
			in.close();
		}
		return data;
	}

	private void showStatus(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_statusView.setText(text);
			}
		});
	}

	private void showProgress(final int written, final int blocks) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_progressBar.setProgress(written * 100 / blocks);
				_statusView.setText(getString(R.string.firmupdate_writing, written, blocks));
			}
		});
	}

	/**
	 * CRC-16 with polynomial 0x1021 (CCITT), most significant bit first, over the first len bytes
	 * of data, starting from crc. From 0 this is the XMODEM CRC: "123456789" gives 0x31C3.
	 */
	public static int crc16_1021(int crc, byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
